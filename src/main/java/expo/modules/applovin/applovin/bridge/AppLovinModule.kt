/*
 * Connects a shared ad graph to JavaScript as an Expo module named "ExpoApplovin". It declares the
 * events, the promise-returning and synchronous functions, and two native views. The graph is
 * built lazily from the application context. OnCreate wires the event serializer, the pools-config
 * callback and a subscription coroutine on the graph's main scope, and also seeds the current
 * Activity; OnDestroy undoes the job and the callback. Pool names from JavaScript become PoolId
 * values: a bad name rejects async calls with "invalid_request", while synchronous checks return
 * false instead.
 */
package expo.modules.applovin.applovin.bridge

import android.app.Application
import android.util.Log
import android.view.View
import expo.modules.applovin.AppLovinGraph
import expo.modules.applovin.AppLovinGraphHolder
import expo.modules.applovin.applovin.config.AdsConfigDto
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdsInitState
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppLovinModule : Module() {
    /**
     * Holds the coroutine launched in OnCreate, so that OnDestroy can cancel it and the
     * subscriptions stop with the module.
     */
    private var subscriptionJob: Job? = null

    /**
     * The graph is built or fetched on first access, which must come after a React context exists,
     * because the cast to Application fails on a null context.
     */
    internal val graph: AppLovinGraph by lazy {
        val app = appContext.reactContext?.applicationContext as Application
        AppLovinGraphHolder.getOrBuild(app)
    }

    /**
     * Starts with an empty config list until OnCreate replaces it. Volatile makes the replaced
     * instance visible to threads that read it without locking.
     */
    @Volatile
    internal var eventSerializer: EventSerializer = EventSerializer(emptyList())

    override fun definition() =
        ModuleDefinition {
            Name("ExpoApplovin")

            Events(
                "onAdShown",
                "onAdImpression",
                "onAdRevenue",
                "onAdClicked",
                "onAdDismissed",
                "onAdRequested",
                "onPoolFetched",
                "onPoolPrefetch",
                "onPoolChanged",
                "onPoolCreated",
                "onPoolDestroyed",
                "onInitStateChanged",
                "onInitFailed",
                "onInitTiming",
                "onAdBound",
            )

            OnCreate {
                // Rebuilds the serializer from the pools config the graph holds at creation time.
                eventSerializer = EventSerializer(graph.poolsConfig)
                // The graph calls this back whenever its pools config changes. OnDestroy nulls it
                // so the graph stops calling into a destroyed module.
                graph.onPoolsConfigChanged = { observePoolsConfig(graph, this@AppLovinModule) }
                subscriptionJob =
                    graph.mainScope.launch {
                        observeSubscriptions(graph, this@AppLovinModule)
                    }
                // Seed the current Activity when it is already available.
                appContext.currentActivity?.let { activity ->
                    graph.setCurrentActivity(activity)
                    // Binding runs as a coroutine on the graph's main scope, so OnCreate returns
                    // without waiting for it.
                    graph.mainScope.launch { bindActivity(graph, activity) }
                }
            }

            OnDestroy {
                // Cancels and clears in this order, so that a later OnCreate starts from no job
                // and no callback.
                subscriptionJob?.cancel()
                subscriptionJob = null
                graph.onPoolsConfigChanged = null
            }

            OnActivityEntersForeground {
                // Track the foreground Activity and finish bootstrap if it has not run yet.
                val currentActivity = appContext.currentActivity ?: return@OnActivityEntersForeground
                graph.setCurrentActivity(currentActivity)
                // The early return keeps later foreground events from launching bootstrap again
                // once the graph reports it is done.
                if (graph.isBootstrapped) return@OnActivityEntersForeground
                graph.mainScope.launch {
                    bootstrapOnForeground(graph, currentActivity)
                }
            }

            // -------------------- ad setup --------------------

            AsyncFunction("initialize") Coroutine { ->
                initializeAds()
            }

            AsyncFunction("configurePools") Coroutine { config: AdsConfigDto ->
                applyAdsConfigPools(config)
            }

            AsyncFunction("loadAd") Coroutine { placement: String ->
                fetchPoolOnDemand(placement)
            }

            // A null timeoutMs is passed through unchanged to ensurePoolPreloaded.
            AsyncFunction("ensurePreloaded") Coroutine { pool: String, count: Int, timeoutMs: Long? ->
                ensurePoolPreloaded(pool, count, timeoutMs)
            }

            // This runs without Coroutine, so parsing and setting the target happen directly in
            // the call; a bad pool name rejects the promise.
            AsyncFunction("setPoolTarget") { pool: String, n: Int ->
                val parsedPool = parsePoolOrThrow(pool)
                graph.setPoolTarget(parsedPool, n)
            }

            AsyncFunction("resetPoolTarget") { pool: String ->
                val parsedPool = parsePoolOrThrow(pool)
                graph.resetPoolTarget(parsedPool)
            }

            AsyncFunction("takeNativeAd") Coroutine { pool: String, placement: String? ->
                takeNativeAd(this@AppLovinModule, pool, placement)
            }

            // The response id is wrapped without validation, and a null destroy flag is forwarded
            // as null.
            AsyncFunction("releaseNativeAd") { responseId: String, destroy: Boolean? ->
                graph.releaseNative(ResponseId(responseId), destroy)
            }

            AsyncFunction("showInterstitial") Coroutine { placement: String, customData: String? ->
                showInterstitial(this@AppLovinModule, placement, customData)
            }

            AsyncFunction("showRewarded") Coroutine { placement: String, customData: String? ->
                showRewarded(this@AppLovinModule, placement, customData)
            }

            AsyncFunction("showPrivacyOptions") Coroutine { ->
                showPrivacyOptions()
            }

            // Rejects with "app_not_foreground" when no Activity is current, because the debugger
            // needs one to show on.
            AsyncFunction("showMediationDebugger") { ->
                val activity =
                    appContext.currentActivity
                        ?: throw CodedException(
                            "app_not_foreground",
                            "no current Activity",
                            null,
                        )
                graph.showMediationDebugger(activity)
            }

            AsyncFunction("hasSupportedCmp") Coroutine { ->
                hasSupportedCmp(this@AppLovinModule)
            }

            // Answers synchronously. An invalid name, an unknown pool or a null readiness value
            // all yield false; for example, a missing pool gives null == true, which is false.
            Function("isReady") { placement: String ->
                val poolId =
                    try {
                        PoolId(placement)
                    } catch (_: IllegalArgumentException) {
                        return@Function false
                    }
                val pool = graph.pools[poolId]
                pool?.isReady?.value == true
            }

            Function("probe") { placement: String ->
                val poolId =
                    try {
                        PoolId(placement)
                    } catch (_: IllegalArgumentException) {
                        return@Function false
                    }
                // Before any pools config exists, probe returns false and emits nothing.
                if (!graph.hasPoolsConfig) {
                    Log.d(
                        "ExpoApplovin",
                        "probe: pools not configured yet, skip pool='$placement'",
                    )
                    return@Function false
                }
                val pool = graph.pools[poolId]
                val ready = pool?.isReady?.value == true
                // A Requested event is emitted whether or not the pool is ready, so every probe
                // made after configuration counts as a request.
                graph.bus.emit(
                    AdEvent.Requested(poolId, null),
                )
                ready
            }

            // -------------------- pre-init state gate --------------------

            Function("isAdsReady") {
                graph.initState.value is AdsInitState.Ready
            }

            // The when is used as a value and so must cover every state; a new AdsInitState needs
            // its own string here.
            Function("getInitStatus") {
                when (graph.initState.value) {
                    AdsInitState.Pending -> "pending"
                    AdsInitState.Consent -> "consent"
                    AdsInitState.WaitingPools -> "waiting_pools"
                    AdsInitState.Ready -> "ready"
                    is AdsInitState.Failed -> "failed"
                }
            }

            // Returns null unless the state is Failed; otherwise EventSerializer maps the error to
            // a code.
            Function("getInitErrorCode") {
                (graph.initState.value as? AdsInitState.Failed)?.let {
                    EventSerializer.initCode(it.error)
                }
            }

            Function("getInitErrorMessage") {
                (graph.initState.value as? AdsInitState.Failed)?.error?.message
            }

            Function("isPrivacyOptionsRequired") {
                graph.consent.isPrivacyOptionsRequired.value
            }

            // -------------------- NativeAdView bridge --------------------

            // Finds the host NativeAdView in the current window by adViewTag and
            // refreshes its asset views with the given asset ids.
            AsyncFunction("updateAssetViews") { adViewTag: Int, assetIds: List<String> ->
                val currentActivity = appContext.currentActivity
                // Both failure paths only log, so the promise resolves normally even when nothing
                // is updated.
                if (currentActivity == null) {
                    Log.e(
                        "ExpoApplovin",
                        "updateAssetViews: currentActivity == null, не можем найти хост",
                    )
                } else {
                    val decorView = currentActivity.window?.decorView
                    // adViewTag is used as a view id and searched across the whole decor view of
                    // the current window.
                    val nativeAdView = decorView?.findViewById<NativeAdView>(adViewTag)
                    if (nativeAdView == null) {
                        Log.e(
                            "ExpoApplovin",
                            "updateAssetViews: хост NativeAdView не найден по adViewTag=$adViewTag",
                        )
                    } else {
                        nativeAdView.updateAssetViews(assetIds)
                    }
                }
            }

            // -------------------- Views --------------------

            View(NativeAdView::class) {
                // Lets the view accept CSS style props from JavaScript.
                UseCSSProps()

                // Props forwarded to the NativeAdView setters.
                Prop("pool") { view: NativeAdView, value: String? ->
                    view.pool = value
                }
                Prop("instanceId") { view: NativeAdView, value: String? ->
                    view.instanceId = value
                }
                Prop("placement") { view: NativeAdView, value: String? ->
                    view.placement = value
                }

                Prop("skeletonColor") { view: NativeAdView, value: String? ->
                    view.skeletonColor = value
                }

                // Child operations are forwarded straight to the Android ViewGroup methods, using
                // the index given by React.
                ViewGroup {
                    AddChildView { parent: NativeAdView, child: View, index: Int ->
                        parent.addView(child, index)
                    }
                    GetChildCount { parent: NativeAdView -> parent.childCount }
                    GetChildViewAt { parent: NativeAdView, index: Int -> parent.getChildAt(index) }
                    RemoveChildViewAt { parent: NativeAdView, index: Int -> parent.removeViewAt(index) }
                    RemoveChildView { parent: NativeAdView, child: View -> parent.removeView(child) }
                }

                // Release the bound ad when the view is destroyed.
                OnViewDestroys { view: NativeAdView ->
                    view.destroy()
                }
            }

            // This view takes only CSS props; no custom props or child handling are declared for
            // it here.
            View(AppLovinSlotView::class) {
                UseCSSProps()
            }
        }

    /**
     * The PoolId constructor signals an invalid name with IllegalArgumentException. It becomes an
     * "invalid_request" CodedException that carries the original message, or "invalid pool" when
     * that message is null.
     */
    internal fun parsePoolOrThrow(raw: String): PoolId {
        return try {
            PoolId(raw)
        } catch (e: IllegalArgumentException) {
            throw CodedException("invalid_request", e.message ?: "invalid pool", null)
        }
    }
}
