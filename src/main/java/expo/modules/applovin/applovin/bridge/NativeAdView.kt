/*
 * Displays one native ad for a pool and keeps it filled while on screen. When the viewport
 * detector reports entry, or the pool changes, fetchIfNeeded first takes a ready ad from the graph
 * and only otherwise starts the on-demand fetch controller, whose success calls bind on the main
 * thread. The bound handle is the shared state: it blocks further fetches, is cleared by graph
 * invalidation and is released in destroy. Asset views may be registered before or after binding;
 * both paths hand the current set to the loader.
 */
package expo.modules.applovin.applovin.bridge

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.view.View
import expo.modules.applovin.AppLovinGraphHolder
import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.PoolId
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * Shows a native ad from [pool]. Until an ad is bound its background is [skeletonColor]; while it is
 * in the viewport with a pool and no ad, it takes a ready ad from the graph or fetches one on demand.
 */
class NativeAdView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    /**
     * The cast requires the context's applicationContext to be an Application; otherwise it
     * throws.
     */
    private val graph = AppLovinGraphHolder.getOrBuild(context.applicationContext as Application)

    var pool: String? = null
        set(value) {
            field = value
            // A null or blank pool makes this a no-op, and an already bound ad is kept rather than
            // replaced.
            fetchIfNeeded()
        }
    var instanceId: String? = null
    /**
     * Read when an ad is taken, so a change during a running fetch applies to that take.
     */
    var placement: String? = null

    /** A `#RRGGBB` colour, the background until an ad is bound. */
    var skeletonColor: String? = null
        set(value) {
            field = value
            // After a bind the background stays transparent; the new colour shows only once the ad
            // is invalidated.
            if (handle == null) showSkeleton()
        }

    private var handle: AppLovinNativeAdHandle? = null
    /**
     * Keyed by type, so "headline" and "title" share a slot and the later id found wins.
     */
    private val assetViews = LinkedHashMap<NativeAssetType, View>()

    private val detector: ViewportDetector = ViewportDetector(
        view = this,
        onEnter = { fetchIfNeeded() },
        onExit = { fetchController.cancel("left viewport") },
    )

    /**
     * The cast assumes the graph yields only AppLovin handles for native pools.
     */
    private val fetchController: OnDemandFetchController = OnDemandFetchController(
        graph = graph,
        isStillVisible = { detector.isVisible() },
        hasActiveHandle = { handle != null },
        onHandleReady = { h, _ -> bind(h as AppLovinNativeAdHandle) },
        placementProvider = { placement },
    )

    // The graph destroyed every taken handle (rebuild or shutdown): this one is gone too.
    private val invalidationListener: () -> Unit = {
        handle = null
        showSkeleton()
    }

    /**
     * Runs after every field is set, since detector and listener callbacks read fetchController
     * and handle.
     */
    init {
        detector.attach()
        graph.addInvalidationListener(invalidationListener)
    }

    /**
     * Color.parseColor throws on a malformed string; a null colour gives a transparent background.
     */
    private fun showSkeleton() = setBackgroundColor(skeletonColor?.let(Color::parseColor) ?: Color.TRANSPARENT)

    private fun fetchIfNeeded() {
        val poolId = pool?.takeIf { it.isNotBlank() }?.let(::PoolId) ?: return
        // An ad is only fetched while visible, unbound and with no fetch already running.
        if (handle != null || !detector.isVisible() || fetchController.isActive) return
        graph.takeNative(poolId, placement)?.let { return bind(it as AppLovinNativeAdHandle) }
        // The controller refuses a fourth start until a bind or cancel resets its count; leaving
        // the viewport cancels and resets it.
        fetchController.start(poolId)
    }

    private fun bind(ad: AppLovinNativeAdHandle) {
        handle = ad
        setBackgroundColor(Color.TRANSPARENT)
        // Binds with the asset views registered so far; later ones reach the loader through
        // updateAssetViews.
        NativeAdLoaderReflection.invokeBind(ad.loaderRef, assetViews.values.toList(), this, ad.maxAd)
        val data = NativeAdBridge.serialize(ad)
        graph.bus.emit(
            AdEvent.AdBound(
                pool = ad.poolId,
                responseId = ad.responseId,
                headline = data.headline,
                body = data.body,
                callToAction = data.callToAction,
                advertiser = data.advertiser,
                price = data.price,
                store = data.store,
                starRating = data.starRating,
                instanceId = instanceId,
                placement = placement,
                aspectRatio = data.aspectRatio,
                hasVideo = data.hasVideo,
            ),
        )
    }

    /** Each id names an asset; its view is the descendant tagged with that id. */
    fun updateAssetViews(assetIds: List<String>) {
        for (id in assetIds) {
            // An unknown id throws here, ending the loop and skipping the register call; an id
            // with no tagged view keeps its earlier mapping.
            val type = parseNativeAssetType(id)
            findViewWithTag<View>(id)?.let { assetViews[type] = it }
        }
        handle?.let { NativeAdLoaderReflection.invokeRegister(it.loaderRef, assetViews.values.toList(), this, it.maxAd) }
    }

    fun destroy() {
        fetchController.cancel("destroyed")
        detector.detach()
        graph.removeInvalidationListener(invalidationListener)
        // Handle is cleared below, so a second destroy releases nothing.
        handle?.let { graph.releaseNative(it.responseId) }
        handle = null
    }
}
/**
 * Matching ignores case: "CallToAction" lowercases to "calltoaction" and gives CALL_TO_ACTION,
 * while "call_to_action" throws.
 */
fun parseNativeAssetType(raw: String): NativeAssetType = when (raw.lowercase()) {
    "headline", "title"                 -> NativeAssetType.TITLE
    "body"                              -> NativeAssetType.BODY
    "advertiser"                        -> NativeAssetType.ADVERTISER
    "icon"                              -> NativeAssetType.ICON
    "media"                             -> NativeAssetType.MEDIA
    "calltoaction"                      -> NativeAssetType.CALL_TO_ACTION
    "starrating"                        -> NativeAssetType.STAR_RATING
    "attribution", "overlay"            -> NativeAssetType.OVERLAY
    else -> throw IllegalArgumentException("Неизвестный тип ассета: '$raw'")
}
