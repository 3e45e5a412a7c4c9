/*
 * Runs consent and then AppLovin SDK initialization once, and on success with consent builds one
 * ad pool per configured entry that serves full-screen shows and native ad checkouts. Callers must
 * call initialize with an Activity. applyPools may come before or after it, but pools exist only
 * after init succeeded with consent while an Activity reference was held. Shared state lives in
 * volatile flags, concurrent maps of pools, their configs and checked-out native handles, and the
 * initState flow, and every lifecycle step is reported on one EventBus. One mutex serializes
 * initialization and another serializes full-screen shows with pool rebuilds, while destroy tears
 * everything down and cancels both scopes.
 */
package expo.modules.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import expo.modules.applovin.applovin.bridge.EventSerializer
import expo.modules.applovin.applovin.config.ConfigReader
import expo.modules.applovin.applovin.config.ExpoConfig
import expo.modules.applovin.applovin.config.PoolConfig
import expo.modules.applovin.applovin.consent.UmpConsentGate
import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.applovin.lifecycle.ProcessLifecycleSignal
import expo.modules.applovin.applovin.loaders.AppLovinInterstitialSingleLoader
import expo.modules.applovin.applovin.loaders.AppLovinNativeSingleLoader
import expo.modules.applovin.applovin.loaders.AppLovinRewardedSingleLoader
import expo.modules.applovin.core.EXPIRATION_TTL
import expo.modules.applovin.core.ads.AdHandle
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.ads.ShowOutcome
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdPool
import expo.modules.applovin.core.pool.SimplePool
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.ports.ConsentGate
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdOutcome
import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.AdsInitState
import expo.modules.applovin.core.types.ConsentStatus
import expo.modules.applovin.core.types.EnsurePreloadLimitError
import expo.modules.applovin.core.types.InitTimingStatus
import expo.modules.applovin.core.types.PoolDestroyReason
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.applovin.mediation.MediationConsentBridge
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * scope carries the background work: pool loading, bus collectors and deferred fetches. mainScope
 * is used only to detach the lifecycle signal in destroy.
 */
internal class AppLovinGraph(
    private val app: Application,
    private val config: ExpoConfig,
    val scope: CoroutineScope,
    val mainScope: CoroutineScope,
) {
    companion object {
        private const val DOMAIN_INTERNAL = "expo.modules.applovin"
        private const val TAG = "ExpoAdmob"
        /**
         * Upper bound on waiting for SDK init confirmation. Once it passes, a final isInitialized
         * check decides between Ok and a timeout error.
         */
        private const val SDK_INIT_CALLBACK_TIMEOUT_MS = 8_000L
        /**
         * Sets the step of the isInitialized polling loop in doInitApplovinSdk, which runs
         * alongside the wait for the init callback.
         */
        internal const val SDK_INIT_POLL_INTERVAL_MS = 150L

        internal fun build(
            app: Application,
            scope: CoroutineScope,
            mainScope: CoroutineScope
        ): AppLovinGraph {
            // Config is read once per graph and held in a val. Later changes to the source config
            // reach only a newly built graph.
            val config = ConfigReader(app).read()
            return AppLovinGraph(
                app = app,
                config = config,
                scope = scope,
                mainScope = mainScope
            )
        }
    }

    val bus = EventBus()
    /**
     * Supplies the timestamps compared against EXPIRATION_TTL in takeNative, and is passed to
     * every pool and loader so they all share one time source.
     */
    private val clock = Clock { kotlin.time.Clock.System.now() }

    /**
     * Gets the same bus as the pools, which is the bus the Obtained collector in initialize
     * listens on. doInitApplovinSdk reads its resolvedConsentStatus before SDK init.
     */
    internal val applovinConsent: UmpConsentGate = UmpConsentGate(
        context = app,
        privacy = config.privacy,
        testing = config.testing,
        bus = bus
    )

    /**
     * Outside code sees only the ConsentGate view. The concrete gate stays internal for the
     * UMP-specific calls made here.
     */
    val consent: ConsentGate get() = applovinConsent

    private val lifecycleSignal = ProcessLifecycleSignal()

    /**
     * Starts as Pending. It becomes Failed only in initialize, and Ready or WaitingPools only
     * through transitionToReadyOrWaitingPools. Nothing here sets Consent.
     */
    private val _initState = MutableStateFlow<AdsInitState>(AdsInitState.Pending)
    val initState: StateFlow<AdsInitState> = _initState.asStateFlow()

    /**
     * Becomes true only after a successful init with canRequestAds, and nothing here resets it,
     * not even destroy. applyPools, fetchOnDemand and the early return in initialize all branch on
     * it.
     */
    @Volatile
    private var bootstrapped: Boolean = false

    /**
     * Set after SDK init succeeds so that a later initialize skips initApplovinSdk. Its value at
     * the start of initialize is reported as mobileAdsPreloaded.
     */
    @Volatile
    private var sdkReady: Boolean = false

    /**
     * Held weakly so the graph does not keep a finished Activity alive. buildPools gets null once
     * the Activity is collected and then skips its pools.
     */
    @Volatile
    private var currentActivityRef: WeakReference<Activity>? = null

    /**
     * Invoked at the end of every applyPools path, whether it only stored the config, only updated
     * state, or rebuilt the pools.
     */
    @Volatile
    internal var onPoolsConfigChanged: (() -> Unit)? = null

    /**
     * Keeps InitTiming to a single emission per graph. A retried initialize after Failed emits no
     * second timing event.
     */
    @Volatile
    private var initTimingEmitted: Boolean = false

    @Volatile
    private var lastInitTiming: AdEvent.InitTiming? = null

    /**
     * Written on every exit of doInitApplovinSdk. It stays 0 when initialize skips SDK init
     * because sdkReady was already true.
     */
    @Volatile
    private var sdkInitDurationMs: Long = 0L

    /**
     * Only buildPools adds entries, and destroyAndRebuildPools and destroy clear them. Reads
     * elsewhere tolerate a missing id.
     */
    internal val _pools =
        ConcurrentHashMap<PoolId, AdPool<out AdHandle>>()

    /**
     * Holds the config each built pool was created from, under the same keys as _pools.
     * ensurePreloaded and snapshotPoolCreatedEvents read it.
     */
    private val poolMetadata = ConcurrentHashMap<PoolId, PoolConfig>()

    /**
     * Null means applyPools was never called, which differs from an empty list. An empty list
     * still counts as configured and leads to Ready with no pools.
     */
    @Volatile
    private var poolsConfigOrNull: List<PoolConfig>? = null

    internal val poolsConfig: List<PoolConfig>
        get() = poolsConfigOrNull ?: emptyList()

    internal val hasPoolsConfig: Boolean
        get() = poolsConfigOrNull != null

    val pools: Map<PoolId, AdPool<out AdHandle>> get() = _pools

    /**
     * Allows one full-screen show at a time. applyPools also holds it during a rebuild, so a show
     * never takes from a pool that is being destroyed, and shows wait for the rebuild to finish.
     */
    private val showFullScreenMutex = Mutex()

    fun setCurrentActivity(activity: Activity?) {
        currentActivityRef = activity?.let { WeakReference(it) }
    }

    private fun currentActivity(): Activity? = currentActivityRef?.get()

    /**
     * Native handles checked out by takeNative stay here until releaseNative, keyed by responseId.
     * A rebuild or destroy destroys and drops all of them.
     */
    val activeHandles: ConcurrentHashMap<ResponseId, NativeAdHandle> = ConcurrentHashMap()

    /**
     * A copy-on-write list lets listeners be added or removed while destroyAndClearActiveHandles
     * is calling them.
     */
    private val invalidationListeners = CopyOnWriteArrayList<() -> Unit>()

    fun addInvalidationListener(listener: () -> Unit) {
        invalidationListeners.add(listener)
    }

    fun removeInvalidationListener(listener: () -> Unit) {
        invalidationListeners.remove(listener)
    }

    /**
     * Miss is a single object and Hit is a data class, so two Hits are equal exactly when their
     * responseIds match. emitRequestedIfChanged relies on this.
     */
    private sealed class LastRequested {
        object Miss : LastRequested()
        data class Hit(val responseId: ResponseId) : LastRequested()
    }

    private val lastRequestedByPool = ConcurrentHashMap<PoolId, LastRequested>()

    /**
     * Emit `Requested(poolId, responseId?, placement?)` только если исход
     * (Hit(id) vs Miss) изменился относительно предыдущего запроса по тому же
     * пулу. responseId == null → Miss.
     */
    private fun emitRequestedIfChanged(poolId: PoolId, responseId: ResponseId?, placement: String?) {
        // For outcomes Miss, Miss, Hit(a), Hit(a), Hit(b) this emits on the first Miss, on Hit(a)
        // and on Hit(b). The first request for a pool always emits, because put returns null and
        // null never equals next.
        val next = if (responseId != null) LastRequested.Hit(responseId) else LastRequested.Miss
        val prev = lastRequestedByPool.put(poolId, next)
        if (prev != next) {
            bus.emit(
                AdEvent.Requested(
                    pool = poolId,
                    responseId = responseId,
                    placement = placement,
                )
            )
        }
    }

    /**
     * Lets a consumer that attaches late read the last timing event and the init flags instead of
     * waiting for events that were already emitted.
     */
    internal fun snapshotInitTiming(): AdEvent.InitTiming? = lastInitTiming
    internal val isBootstrapped: Boolean get() = bootstrapped
    internal val isMobileAdsReady: Boolean get() = sdkReady

    /** Snapshot `AdEvent.PoolCreated` для каждого уже созданного пула. */
    internal fun snapshotPoolCreatedEvents(): List<AdEvent.PoolCreated> =
        poolMetadata.values.map { cfg ->
            AdEvent.PoolCreated(
                pool = cfg.id,
                type = cfg.type,
                adUnitId = cfg.adUnitId,
                preload = cfg.preload,
            )
        }

    /** No-op: всегда возвращает `Ok`. */
    suspend fun bootstrapPlayServicesAndMobileAds(context: Application): AdOutcome<Unit> =
        AdOutcome.Ok(Unit)

    /**
     * Serializes initialize calls. A second concurrent caller waits here and then either returns
     * through the bootstrapped check or runs the full flow itself.
     */
    private val initMutex = Mutex()

    /**
     * Полный init-flow. После первого успешного прохода повторный вызов
     * возвращает результат по текущему `_initState` без повторной работы.
     *
     * Порядок: UMP consent → SDK init (если SDK ещё не готов). При ошибке
     * SDK init `_initState` переходит в `Failed(error)`. Пулы и
     * lifecycle-подписки поднимаются только при `consent.canRequestAds == true`;
     * в конце состояние переходит в `Ready` (pools-конфиг задан) или
     * `WaitingPools`.
     */
    suspend fun initialize(activity: Activity): AdOutcome<Unit> = initMutex.withLock {
        // `bootstrapped` is set only on success with consent, so a failed init comes back through
        // the full flow (then with the cached SDK result), and one without consent asks again.
        if (bootstrapped) {
            // Only Failed becomes an error here. Ready, WaitingPools and the still-pending states
            // all report Ok.
            return@withLock when (val s = _initState.value) {
                is AdsInitState.Ready -> AdOutcome.Ok(Unit)
                is AdsInitState.Failed -> AdOutcome.Err(s.error)
                is AdsInitState.Pending, is AdsInitState.Consent,
                is AdsInitState.WaitingPools,
                    -> AdOutcome.Ok(Unit)
            }
        }

        // The Activity must be stored before buildPools runs, because every pool loader is
        // constructed with it.
        setCurrentActivity(activity)

        // Prefers start times recorded by AppLovinEarlyInit when they exist, and otherwise uses
        // now. The uptime value feeds the totalMs duration and the epoch value is reported as-is.
        val initStartedAtElapsedMs = AppLovinEarlyInit.startedAtUptimeMs ?: SystemClock.uptimeMillis()
        val initStartedAtEpochMs = AppLovinEarlyInit.startedAtEpochMs ?: System.currentTimeMillis()
        // Read before SDK init runs, so the timing event reports whether the SDK was already up
        // when this call began.
        val sdkPreloadedAtStart = sdkReady

        // Шаг 1: UMP consent (перед AppLovin init).
        applovinConsent.initialize(activity)

        // Шаг 2: SDK init.
        val initOutcome = if (sdkReady) AdOutcome.Ok(Unit) else initApplovinSdk()
        if (initOutcome is AdOutcome.Err) {
            val error = initOutcome.error as AdError.Init
            // bootstrapped stays false on this path, so the next initialize goes through consent
            // again and then receives the cached SDK result.
            _initState.value = AdsInitState.Failed(error)
            bus.emit(AdEvent.InitFailed(error))
            emitInitTimingFailed(initStartedAtElapsedMs, initStartedAtEpochMs, sdkPreloadedAtStart, error)
            return@withLock initOutcome
        }

        // SDK init прошёл.
        // AppLovinPrivacySettings.setHasUserConsent уже выставлен в doInitApplovinSdk
        // до initialize(), чтобы SDK получил consent до инициализации adapters.
        // Здесь только Meta test/debug flags.
        sdkReady = true

        // Meta Audience Network debug-флаги (только debug сборка)
        if ((app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Meta test mode depends only on the app being debuggable, not on config.testMode. It
            // is switched on by every initialize that reaches this point.
            MediationConsentBridge.enableMetaTestMode(true)
        }

        // При canRequestAds == true поднимаем pool runtime (пулы, lifecycle
        // attach, подписки). При false пулы не создаём.
        if (consent.canRequestAds.value) {
            // Only logs the configured test IDs. The IDs themselves were already applied during
            // SDK init.
            if (config.testing.isDebugSession) {
                val ids = config.testing.testDeviceAdvertisingIds
                Log.i(TAG, "using AppLovin test mode for advertising IDs: $ids")
            }
            // Пулы могут ещё не быть настроены (applyPools ещё не вызван) —
            // тогда buildPools пропускаем.
            if (hasPoolsConfig) {
                // Builds pools from the config stored so far. If applyPools runs later, it sees
                // bootstrapped and rebuilds from the new list.
                buildPools()
            }
            // Runs attach on the main thread, directly when the caller is already there, and waits
            // for it before the collectors below start.
            withContext(Dispatchers.Main.immediate) { lifecycleSignal.attach() }
            // These collectors live in scope until destroy cancels it. Because bootstrapped is set
            // below, each graph launches them only once.
            scope.launch {
                // Foreground ticks switch every pool between background and foreground.
                lifecycleSignal.isInForeground.collect(ForegroundCollector(this@AppLovinGraph))
            }
            scope.launch { bus.events.collect(LateImpressionCollector(this@AppLovinGraph)) }
            scope.launch {
                bus.events.collect { e ->
                    // При `Obtained` создаём пулы, только если они ещё не построены.
                    if (e is AdEvent.ConsentInfo && e.after == ConsentStatus.Obtained && _pools.isEmpty()) {
                        // The _pools.isEmpty check keeps a repeated Obtained event from adding a
                        // second set of pools. It still builds when the earlier build produced
                        // nothing, for example because no Activity was available.
                        buildPools()
                    }
                }
            }
            // Set only after pools and subscriptions are up. Until then, `applyPools` only stores
            // the config, `fetchOnDemand` defers its work until init finishes, and the next
            // `initialize` runs the consent flow again.
            bootstrapped = true
        }

        // Шаг 3: финальный state — `Ready`, если pools-конфиг задан, иначе `WaitingPools`.
        transitionToReadyOrWaitingPools()
        // Runs on both the consent and no-consent paths, so a failed consent still ends init with
        // a success timing.
        emitInitTimingSuccess(initStartedAtElapsedMs, initStartedAtEpochMs, sdkPreloadedAtStart)
        AdOutcome.Ok(Unit)
    }

    /**
     * Переход `_initState` в `Ready` (pools-конфиг задан) или `WaitingPools`
     * с emit `InitStateChanged`.
     */
    private fun transitionToReadyOrWaitingPools() {
        // Ready needs only that applyPools has been called, even with an empty list. It does not
        // wait for any pool to be built or loaded.
        val next: AdsInitState = when {
            !hasPoolsConfig -> AdsInitState.WaitingPools
            else -> AdsInitState.Ready
        }
        val current = _initState.value
        // Returning on an unchanged state keeps repeated calls from emitting duplicate
        // InitStateChanged events.
        if (current == next) return
        // Ready не откатывается обратно в WaitingPools.
        if (current is AdsInitState.Ready && next is AdsInitState.WaitingPools) return
        _initState.value = next
        // next can only be Ready or WaitingPools, so the else branch never returns in practice.
        val token = when (next) {
            is AdsInitState.Ready -> "ready"
            is AdsInitState.WaitingPools -> "waiting_pools"
            else -> return
        }
        bus.emit(AdEvent.InitStateChanged(status = token))
    }

    /**
     * umpMs and playServicesMs are always reported as 0. Only the total and the SDK init duration
     * are measured.
     */
    private fun emitInitTimingSuccess(
        started: Long,
        startedAtEpochMs: Long,
        sdkPreloadedAtStart: Boolean,
    ) {
        if (initTimingEmitted) return
        initTimingEmitted = true
        // Measured from the possibly earlier start time. For example, a start at uptime 1000 ms
        // and a finish at 3500 ms gives totalMs 2500.
        val totalMs = SystemClock.uptimeMillis() - started
        val timing = AdEvent.InitTiming(
            status = InitTimingStatus.Success,
            totalMs = totalMs,
            mobileAdsMs = sdkInitDurationMs,
            umpMs = 0L,
            playServicesMs = 0L,
            mobileAdsPreloaded = sdkPreloadedAtStart,
            isDebugSession = config.testing.isDebugSession,
            nativeStartedAtEpochMs = startedAtEpochMs,
            errorCode = null,
        )
        bus.emit(timing)
        // Stored after emitting, so snapshotInitTiming returns the same object that subscribers
        // received.
        lastInitTiming = timing
    }

    private fun emitInitTimingFailed(
        started: Long,
        startedAtEpochMs: Long,
        sdkPreloadedAtStart: Boolean,
        err: AdError.Init,
    ) {
        if (initTimingEmitted) return
        initTimingEmitted = true
        // Measured the same way as the success case, so totalMs on a failure also includes any
        // time before initialize was called.
        val totalMs = SystemClock.uptimeMillis() - started
        val timing = AdEvent.InitTiming(
            status = InitTimingStatus.Failed,
            totalMs = totalMs,
            mobileAdsMs = sdkInitDurationMs,
            umpMs = 0L,
            playServicesMs = 0L,
            mobileAdsPreloaded = sdkPreloadedAtStart,
            isDebugSession = config.testing.isDebugSession,
            nativeStartedAtEpochMs = startedAtEpochMs,
            errorCode = EventSerializer.initCode(err),
        )
        bus.emit(timing)
        // A failed timing is kept as the snapshot, and a later successful retry cannot replace it
        // because initTimingEmitted is already set.
        lastInitTiming = timing
    }

    /**
     * Suspending-ожидание состояния инициализации. Возвращает:
     *  - `AdOutcome.Ok(Unit)` — когда pipeline вышел в `Ready` или `WaitingPools`;
     *  - `AdOutcome.Err(...)` — когда в `Failed(error)`.
     *
     * `initState` — StateFlow: при `Ready`/`WaitingPools`/`Failed` первый кадр
     * приходит сразу, при `Pending`/`Consent` — suspend до следующей transition.
     */
    suspend fun awaitInit(): AdOutcome<Unit> = initState
        .first { it is AdsInitState.Ready || it is AdsInitState.WaitingPools || it is AdsInitState.Failed }
        .let { terminal ->
            when (terminal) {
                is AdsInitState.Ready -> AdOutcome.Ok(Unit)
                is AdsInitState.WaitingPools -> AdOutcome.Ok(Unit)
                is AdsInitState.Failed -> AdOutcome.Err(terminal.error)
                is AdsInitState.Pending, is AdsInitState.Consent ->
                    error("unreachable")
            }
        }

    /**
     * Interstitial and rewarded differ only in the pool's loader. Either method shows whatever
     * full-screen pool the id names.
     */
    suspend fun showInterstitial(
        poolId: PoolId,
        activity: Activity,
        placement: String? = null,
    ): AdOutcome<ShowOutcome> = showFullScreen(poolId, activity, placement)

    /**
     * Same path as showInterstitial, so passing an interstitial pool id here shows an
     * interstitial.
     */
    suspend fun showRewarded(
        poolId: PoolId,
        activity: Activity,
        placement: String? = null,
    ): AdOutcome<ShowOutcome> = showFullScreen(poolId, activity, placement)

    /**
     * Order inside the lock: find the pool, take a handle, report Requested, show, destroy the
     * handle, refill the pool. The early returns are non-local returns through the inline
     * withLock, so the lock is released on them too.
     */
    private suspend fun showFullScreen(
        poolId: PoolId,
        activity: Activity,
        placement: String? = null,
    ): AdOutcome<ShowOutcome> {
        // The Activity is recorded before waiting on the lock, so a queued show still updates the
        // Activity used by later pool builds.
        setCurrentActivity(activity)
        return showFullScreenMutex.withLock {
            @Suppress("UNCHECKED_CAST")
            val pool = _pools[poolId] as? AdPool<FullScreenAdHandle> ?: run {
                // A missing pool counts as a Miss, so it takes part in the same Requested
                // deduplication as an empty pool.
                emitRequestedIfChanged(poolId, null, placement)
                return AdOutcome.Err(
                    AdError.Show.NotReady("no pool for pool '${poolId.value}'", DOMAIN_INTERNAL, -1)
                )
            }
            val handle = pool.take() ?: run {
                emitRequestedIfChanged(poolId, null, placement)
                return AdOutcome.Err(
                    AdError.Show.NotReady(
                        "pool '${poolId.value}' has no ready ad",
                        DOMAIN_INTERNAL,
                        -1,
                    )
                )
            }
            // Requested is emitted only once a handle is actually in hand, before the show
            // suspends.
            emitRequestedIfChanged(poolId, handle.responseId, placement)
            handle.markShowStart(SystemClock.elapsedRealtime())
            handle.placement = placement
            // Suspends for the whole show while the mutex is held, so a second show request waits
            // until this one has finished.
            val outcome = handle.show(activity)
            // The handle is destroyed and the pool refilled whatever the outcome, so a failed show
            // also uses up the handle.
            handle.destroy()
            pool.refill()
            outcome
        }
    }

    /**
     * Not suspending and takes no lock, so it can run while a full-screen show or a rebuild is in
     * progress on another thread.
     */
    fun takeNative(poolId: PoolId, placement: String? = null): NativeAdHandle? {
        if (!hasPoolsConfig) {
            Log.d(TAG, "takeNative: pools not configured yet, skip pool='${poolId.value}'")
            return null
        }
        @Suppress("UNCHECKED_CAST")
        val pool = _pools[poolId] as? AdPool<NativeAdHandle> ?: return null
        // The loop throws away handles that already recorded an impression or have reached
        // EXPIRATION_TTL. With two stale handles ahead of a fresh one, it destroys two, refills
        // twice and returns the third.
        var handle = pool.take()
        // Отбрасываем handle с impression или просроченные (EXPIRATION_TTL)
        // и пробуем следующий.
        while (handle != null && (handle.hadImpression || clock.now() - handle.loadedAt >= EXPIRATION_TTL)) {
            handle.destroy()
            pool.refill()
            handle = pool.take()
        }
        // Reaches null when the pool is empty or every handle it offered was stale. Both cases are
        // reported as a Miss.
        if (handle == null) {
            emitRequestedIfChanged(poolId, null, placement)
            return null
        }
        handle.placement = placement
        // Registering the handle lets releaseNative find it, and lets a rebuild or destroy destroy
        // it while it is still checked out.
        activeHandles[handle.responseId] = handle
        Log.i(
            TAG,
            "takeNative: pool=${poolId.value} responseId=${handle.responseId.value} placement=$placement activeHandles=${activeHandles.size}"
        )
        LeakLog.handleTaken(poolId, handle.responseId, placement, activeHandles.size)
        // Reported only after the handle has passed the staleness checks, so discarded handles
        // never count as a Hit.
        emitRequestedIfChanged(poolId, handle.responseId, placement)
        return handle
    }

    /**
     * impressionOverride only changes the wasShown value that is logged. The handle is destroyed
     * and its pool refilled whether or not it was shown.
     */
    fun releaseNative(responseId: ResponseId, impressionOverride: Boolean? = null) {
        Log.i(TAG, "releaseNative.entry: responseId=${responseId.value} activeHandles=${activeHandles.size}")
        // Removal comes first, so a second release of the same id finds nothing and returns early
        // without destroying or emitting again.
        val handle = activeHandles.remove(responseId)
        if (handle == null) {
            Log.w(TAG, "releaseNative: handle=${responseId.value} not in activeHandles, no-op")
            LeakLog.handleReleaseMissing(responseId, activeHandles.size)
            return
        }
        LeakLog.handleReleased(
            poolId = handle.poolId,
            responseId = responseId,
            placement = handle.placement,
            wasShown = impressionOverride ?: handle.hadImpression,
            activeHandles = activeHandles.size
        )
        val poolId = handle.poolId
        val placement = handle.placement
        // destroy + refill для любого handle (даже не показанного), чтобы пул не истощался.
        val hadImp = handle.hadImpression
        val wasShown = impressionOverride ?: hadImp
        Log.i(
            TAG,
            "releaseNative: handle=${responseId.value}, placement=$placement, hadImpression=$hadImp, " +
                "impressionOverride=$impressionOverride, wasShown=$wasShown, branch=destroy+refill(always)"
        )
        // The pool may be gone after a rebuild or destroy. The handle is destroyed anyway, and
        // only the refill is skipped.
        val pool = _pools[poolId]
        handle.destroy()
        pool?.refill()
        // Dismissed is emitted for every handle found in activeHandles, shown or not.
        bus.emit(
            AdEvent.Dismissed(
                pool = poolId,
                responseId = responseId,
                placement = placement,
            )
        )
    }

    /**
     * Three outcomes: skip when there is no config, defer until init when not bootstrapped, or
     * fetch right away on the pool.
     */
    fun fetchOnDemand(poolId: PoolId) {
        if (!hasPoolsConfig) {
            Log.d(TAG, "fetchOnDemand: pools not configured yet, skip pool='${poolId.value}'")
            return
        }
        // До завершения init пул ещё не построен — откладываем fetch до awaitInit().
        if (!bootstrapped) {
            Log.d(TAG, "fetchOnDemand: SDK ещё не готов, откладываем для pool='${poolId.value}'")
            // awaitInit also returns Ok for WaitingPools, which a no-consent init reaches, so
            // after it the pool may still be missing and only the warning is logged.
            scope.launch {
                if (awaitInit() is AdOutcome.Err) {
                    Log.w(TAG, "fetchOnDemand: init провалился, пропускаем pool='${poolId.value}'")
                    return@launch
                }
                val p = _pools[poolId]
                if (p == null) {
                    Log.w(TAG, "fetchOnDemand (post-init): пул не найден для pool='${poolId.value}'")
                    return@launch
                }
                Log.d(TAG, "fetchOnDemand (post-init): pool='${poolId.value}'")
                p.fetchOnDemand()
            }
            return
        }
        val pool = _pools[poolId]
        if (pool == null) {
            Log.w(TAG, "fetchOnDemand: пул не найден для pool='${poolId.value}'")
            return
        }
        Log.d(TAG, "fetchOnDemand: pool='${poolId.value}'")
        pool.fetchOnDemand()
    }

    /**
     * Checks run in order: config present, count positive, pool metadata present, per-type limit,
     * pool instance present. A zero or negative count throws IllegalArgumentException from
     * require.
     */
    suspend fun ensurePreloaded(poolId: PoolId, count: Int, timeoutMs: Long?) {
        if (!hasPoolsConfig) {
            Log.d(TAG, "ensurePreloaded: pools not configured yet, skip pool='${poolId.value}'")
            return
        }
        // Валидация per-format лимита.
        require(count > 0) { "count must be > 0, got $count" }
        val poolConfig = poolMetadata[poolId] ?: run {
            Log.w(TAG, "ensurePreloaded: pool not found, skip pool='${poolId.value}'")
            return
        }
        // Interstitial and rewarded pools allow 1 and native pools allow 5. A native count of 5
        // passes, while 6 throws EnsurePreloadLimitError.
        val maxAllowed = when (poolConfig.type) {
            is AdType.Interstitial, is AdType.Rewarded -> 1
            is AdType.Native -> 5
        }
        if (count > maxAllowed) {
            throw EnsurePreloadLimitError(
                "ensurePreloaded limit exceeded for pool '${poolId.value}' (${poolConfig.type}): max=$maxAllowed, got count=$count"
            )
        }
        val pool = _pools[poolId]
        if (pool == null) {
            Log.w(TAG, "ensurePreloaded: pool instance missing for pool='${poolId.value}'")
            return
        }
        // Suspends inside the pool with the caller's timeout. What a null timeout means is up to
        // the pool.
        pool.ensurePreloaded(count, timeoutMs)
    }

    /**
     * Takes the type limits from the current config list, not from poolMetadata. For a native
     * pool, 9 becomes 5 and -2 becomes 0.
     */
    internal fun setPoolTarget(poolId: PoolId, target: Int) {
        val pool = _pools[poolId] ?: return
        val config = poolsConfigOrNull?.firstOrNull { it.id == poolId } ?: return
        val maxAllowed = when (config.type) {
            is AdType.Interstitial, is AdType.Rewarded -> 1
            is AdType.Native -> 5
        }
        val coerced = target.coerceIn(0, maxAllowed)
        // Таргет меняется только у `SimplePool`; остальные реализации пропускаем.
        if (pool is SimplePool<*>) {
            pool.setTarget(coerced)
            return
        }
        Log.w(
            TAG,
            "setPoolTarget: pool '${poolId.value}' is not SimplePool, skipping"
        )
    }

    /**
     * Sets the target back to the preload count from the current config. It is a no-op when the id
     * is not configured.
     */
    internal fun resetPoolTarget(poolId: PoolId) {
        val config = poolsConfigOrNull?.firstOrNull { it.id == poolId } ?: return
        setPoolTarget(poolId, config.preload)
    }

    fun showMediationDebugger(activity: Activity) {
        // Uses the SDK instance for the given Activity's context and does not check whether
        // initialization has finished.
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    /**
     * Destroy всех пулов и активных хендлов + cancel scope'ов. После вызова
     * граф непригоден к использованию.
     */
    fun destroy() {
        // PoolDestroyed events go out before the pools are destroyed, while the ids are still
        // present in _pools.
        for (poolId in _pools.keys) {
            bus.emit(
                AdEvent.PoolDestroyed(
                    pool = poolId,
                    reason = PoolDestroyReason.SHUTDOWN
                )
            )
        }
        for (pool in _pools.values) {
            pool.destroy()
        }
        _pools.clear()
        poolMetadata.clear()
        lastRequestedByPool.clear()
        lastInitTiming = null
        // Also runs the invalidation listeners. bootstrapped, sdkReady and the cached SDK init
        // result are left as they are.
        destroyAndClearActiveHandles()
        // NonCancellable, so the `cancel` below cannot drop the detach before it runs.
        mainScope.launch(NonCancellable) { lifecycleSignal.detach() }
        // Cancelling scope stops the bus collectors, the foreground collector and any pending
        // deferred fetchOnDemand.
        scope.cancel()
        mainScope.cancel()
    }

    /**
     * Единый путь bring-up AppLovin SDK
     * `(consent reconciliation → test devices → real initialize)`, защищённый
     * от двойной инициализации. Возвращает [AdOutcome.Err] при провале init.
     * Повторный вызов получает результат уже запущенной инициализации.
     */
    private val sdkInitMutex = Mutex()

    /**
     * Created once by the first caller and never cleared, so the graph has at most one SDK init
     * attempt.
     */
    @Volatile
    private var sdkInitDeferred: CompletableDeferred<AdOutcome<Unit>>? = null

    /**
     * The fast path reads without the lock. Under the lock, exactly one caller creates the
     * deferred and becomes the owner. Two concurrent first callers end with one running
     * doInitApplovinSdk and the other awaiting it.
     */
    private suspend fun initApplovinSdk(): AdOutcome<Unit> {
        // Быстрый путь: init уже запущен — ждём его результат.
        sdkInitDeferred?.let { return it.await() }
        val (deferred, isOwner) = sdkInitMutex.withLock {
            sdkInitDeferred?.let { it to false } ?: run {
                val d = CompletableDeferred<AdOutcome<Unit>>().also { sdkInitDeferred = it }
                d to true
            }
        }
        if (!isOwner) return deferred.await()
        // NonCancellable, so a cancelled caller cannot turn into a cached init error.
        val outcome = withContext(NonCancellable) { doInitApplovinSdk() }
        // The outcome is cached, including an `Err`. Any later call, including a retried
        // `initialize()` after `Failed`, gets the same result without a new SDK attempt.
        // `doInitApplovinSdk` turns every throwable into `Err`, so the deferred always
        // completes.
        deferred.complete(outcome)
        return outcome
    }

    private suspend fun doInitApplovinSdk(): AdOutcome<Unit> {
        // Колбэк `AppLovinSdk.initialize` может не прилететь (например, при
        // конкуренции с `react-native-applovin-max`). Защищаемся таймаутом
        // + полингом `AppLovinSdk.getInstance(app).isInitialized` как вторичным
        // подтверждением.
        val initDeferred = CompletableDeferred<AdOutcome<Unit>>()
        // Both the skip path and the callback path measure from this point, so sdkInitDurationMs
        // covers consent setup and test-device lookup as well.
        val initCallbackStartedMs = SystemClock.uptimeMillis()
        return try {
            // SDK initialize must see the resolved UMP state before the SDK
            // starts requesting ads.
            val resolvedConsentStatus = applovinConsent.resolvedConsentStatus
            // Obtained and NotRequired map to true and Required to false. Unknown falls back to
            // the configured value, and if that is null no consent flag is set at all.
            val resolvedHasUserConsent = when (resolvedConsentStatus) {
                ConsentStatus.Obtained -> true
                ConsentStatus.NotRequired -> true
                ConsentStatus.Required -> false
                ConsentStatus.Unknown -> config.privacy.hasUserConsent
            }
            if (resolvedHasUserConsent != null) {
                AppLovinPrivacySettings.setHasUserConsent(resolvedHasUserConsent, app)
                Log.i(
                    TAG,
                    "AppLovinPrivacySettings.setHasUserConsent($resolvedHasUserConsent) — from UMP status=$resolvedConsentStatus"
                )
            }
            // Applied only when configured. Otherwise the SDK's existing do-not-sell setting is
            // left unchanged.
            config.privacy.doNotSell?.let { AppLovinPrivacySettings.setDoNotSell(it, app) }

            // Prepare test/debug device IDs before SDK init.
            val devices = resolveTestDeviceAdvertisingIds()
            // Meta settings are reached by reflection, so an app without that adapter fails the
            // lookup. The failure is logged and init continues.
            if (config.testMode || devices.isNotEmpty()) {
                // Meta Audience Network: test devices из testing.facebookTestDeviceIds.
                config.testing.facebookTestDeviceIds.forEach { id ->
                    runCatching {
                        Class.forName("com.facebook.ads.AdSettings")
                            .getMethod("addTestDevice", String::class.java)
                            .invoke(null, id)
                        Log.i(TAG, "Meta Audience Network: addTestDevice('$id') OK")
                    }.onFailure { e ->
                        Log.w(TAG, "Meta Audience Network: addTestDevice('$id') failed: ${e.message}")
                    }
                }
                // testMode=true → включаем Meta test mode.
                if (config.testMode) {
                    runCatching {
                        Class.forName("com.facebook.ads.AdSettings")
                            .getMethod("setTestMode", Boolean::class.javaPrimitiveType)
                            .invoke(null, true)
                        Log.i(TAG, "Meta Audience Network: setTestMode(true) OK")
                    }.onFailure { e ->
                        Log.w(TAG, "Meta Audience Network: setTestMode(true) failed: ${e.message}")
                    }
                }
            }

            // Built from the configured SDK key with the MAX mediation provider. Test device IDs
            // are added only when the resolved list is non-empty.
            val builder = AppLovinSdkInitializationConfiguration.builder(config.sdkKey, app)
            builder.setMediationProvider("max")
            if (devices.isNotEmpty()) {
                builder.setTestDeviceAdvertisingIds(devices)
            }
            val initConfig = builder.build()

            // Debug/test builds get AppLovin SDK verbose logging automatically.
            if ((app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || config.testMode
                || devices.isNotEmpty()
            ) {
                // Verbose logging turns on for a debuggable app, for testMode, or whenever test
                // devices are set.
                AppLovinSdk.getInstance(app).settings.setVerboseLogging(true)
                Log.i(
                    TAG,
                    "AppLovinSdk: verbose logging enabled — look for 'GAID: xxxxxxxx-xxxx-xxxx-...' in logcat"
                )
            }
            // Log to verify device GAID has actually registered as test device.
            if (config.testMode) {
                Log.i(
                    TAG,
                    "AppLovinSdk: testMode=true — forced test devices=$devices"
                )
            }
            val sdk = AppLovinSdk.getInstance(app)
            // Перед `initialize` — проверка, не стартовал ли SDK уже внешним кодом
            // (например, `react-native-applovin-max`).
            if (sdk.isInitialized) {
                Log.i(
                    TAG,
                    "doInitApplovinSdk: SDK уже инициализирован (вероятно react-native-applovin-max) — пропускаем повторный initialize()"
                )
                sdkInitDurationMs = SystemClock.uptimeMillis() - initCallbackStartedMs
                return AdOutcome.Ok(Unit)
            }

            // The callback applies the Google test device IDs by reflection before completing
            // initDeferred, so that setup has finished by the time the wait below sees completion.
            sdk.initialize(initConfig) {
                // После init передаём test device ids в Google AdMob adapter через
                // `MobileAds.setRequestConfiguration` (reflection — adapter может отсутствовать).
                if (config.testing.googleTestDeviceIds.isNotEmpty()) {
                    runCatching {
                        val mobileAdsClass = Class.forName("com.google.android.gms.ads.MobileAds")
                        val requestConfigurationBuilderClass =
                            Class.forName("com.google.android.gms.ads.RequestConfiguration\$Builder")
                        val requestConfigurationClass =
                            Class.forName("com.google.android.gms.ads.RequestConfiguration")

                        val builder = requestConfigurationBuilderClass
                            .getDeclaredConstructor()
                            .newInstance()

                        requestConfigurationBuilderClass
                            .getMethod("setTestDeviceIds", java.util.List::class.java)
                            .invoke(builder, config.testing.googleTestDeviceIds)

                        val requestConfiguration = requestConfigurationBuilderClass
                            .getMethod("build")
                            .invoke(builder)

                        mobileAdsClass
                            .getMethod("setRequestConfiguration", requestConfigurationClass)
                            .invoke(null, requestConfiguration)

                        Log.i(
                            TAG,
                            "MobileAds.setRequestConfiguration: test devices=${config.testing.googleTestDeviceIds} applied to Google AdMob adapter"
                        )
                    }.onFailure {
                        Log.w(TAG, "Failed to set Google AdMob test devices (adapter may be absent)", it)
                    }
                }
                initDeferred.complete(AdOutcome.Ok(Unit))
            }
            // withTimeoutOrNull gives null when the whole wait exceeds the timeout. That hands the
            // decision to the final isInitialized check below.
            val initCallbackOutcome = withTimeoutOrNull(SDK_INIT_CALLBACK_TIMEOUT_MS) {
                // Второй путь подтверждения — полинг isInitialized.
                // With 8_000 ms and 150 ms this gives 53 checks, about 7_950 ms of polling. The
                // await below then covers the rest of the budget until the timeout fires.
                val checks = (SDK_INIT_CALLBACK_TIMEOUT_MS / SDK_INIT_POLL_INTERVAL_MS).toInt()
                repeat(checks) {
                    // The callback only ever completes with Ok, so this branch returns Ok as soon
                    // as the callback has fired.
                    if (initDeferred.isCompleted) return@withTimeoutOrNull initDeferred.await()
                    if (sdk.isInitialized) return@withTimeoutOrNull AdOutcome.Ok(Unit)
                    delay(SDK_INIT_POLL_INTERVAL_MS)
                }
                // Waits out the rest of the time budget for the callback. The surrounding timeout
                // cancels this wait when the budget runs out.
                return@withTimeoutOrNull initDeferred.await()
            } ?: run {
                if (sdk.isInitialized) {
                    Log.w(TAG, "doInitApplovinSdk: init не подтвердился за ${SDK_INIT_CALLBACK_TIMEOUT_MS}ms, но SDK.isInitialized=true — продолжаем")
                    AdOutcome.Ok(Unit)
                } else {
                    Log.e(TAG, "doInitApplovinSdk: init не подтвердился и SDK не инициализирован")
                    AdOutcome.Err(
                        AppLovinErrorMapper.mapInit(
                            IllegalStateException("AppLovin SDK init callback timeout")
                        )
                    )
                }
            }
            sdkInitDurationMs = SystemClock.uptimeMillis() - initCallbackStartedMs
            initCallbackOutcome
        } catch (t: Throwable) {
            sdkInitDurationMs = SystemClock.uptimeMillis() - initCallbackStartedMs
            AdOutcome.Err(AppLovinErrorMapper.mapInit(t))
        }
    }

    /**
     * Собирает test-device IDs: явный список из конфига + текущий GAID
     * устройства, если `testMode = true`. GAID читается через reflection на
     * `AdvertisingIdClient` в `Dispatchers.IO`.
     */
    private suspend fun resolveTestDeviceAdvertisingIds(): List<String> {
        // Without testMode, only the configured list is used and no GAID lookup happens.
        val explicit = config.testing.testDeviceAdvertisingIds
        if (!config.testMode) return explicit
        // The advertising ID lookup blocks and is not allowed on the main thread, so it runs on
        // IO. Any reflection failure is logged and turns into null.
        val gaid = withContext(Dispatchers.IO) {
            runCatching {
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context::class.java)
                    .invoke(null, app)
                    ?.let { it.javaClass.getMethod("getId").invoke(it) as? String }
            }.onFailure {
                Log.w(TAG, "resolveTestDeviceAdvertisingIds: AdvertisingIdClient lookup failed", it)
            }.getOrNull()
        }
        if (gaid.isNullOrBlank()) {
            Log.w(TAG, "resolveTestDeviceAdvertisingIds: device GAID unavailable — testMode uses config list only")
            return explicit
        }
        Log.i(TAG, "resolveTestDeviceAdvertisingIds: testMode device GAID=$gaid")
        // Duplicates are removed. Explicit [A] plus GAID B gives [A, B], and explicit [A] plus
        // GAID A gives [A].
        return (explicit + gaid).distinct()
    }

    /**
     * Снимает текущий набор пулов (с emit `PoolDestroyed(reason=RECONFIGURE)`
     * для каждого), уничтожает активные хендлы и создаёт пулы заново из
     * `poolsConfig`. Вызывается из [applyPools].
     */
    private fun destroyAndRebuildPools() {
        // Same teardown order as destroy, but scopes, init state and init timing are kept, and the
        // pools are rebuilt from the current poolsConfig.
        Log.d(TAG, "destroyAndRebuildPools: ${_pools.size} pools, ${activeHandles.size} active handles")
        for (poolId in _pools.keys) {
            bus.emit(
                AdEvent.PoolDestroyed(
                    pool = poolId,
                    reason = PoolDestroyReason.RECONFIGURE
                )
            )
        }
        for (pool in _pools.values) {
            pool.destroy()
        }
        _pools.clear()
        poolMetadata.clear()
        lastRequestedByPool.clear()
        destroyAndClearActiveHandles()
        buildPools()
    }

    /**
     * Уведомляет [invalidationListeners] и уничтожает все активные нативные
     * хендлы. Используется при destroy/rebuild пулов и при full destroy графа.
     */
    private fun destroyAndClearActiveHandles() {
        Log.d(TAG, "destroyAndClearActiveHandles: active=${activeHandles.size}, listeners=${invalidationListeners.size}")
        // Listeners run before any handle is destroyed. A listener that throws is logged and does
        // not stop the other listeners or the handle cleanup.
        for (listener in invalidationListeners.toList()) {
            runCatching { listener() }.onFailure {
                Log.w(TAG, "invalidation listener threw", it)
            }
        }
        for (handle in activeHandles.values) {
            runCatching { handle.destroy() }.onFailure {
                Log.w(TAG, "handle.destroy() threw", it)
            }
        }
        // Cleared only after every handle has been destroyed, so a handle that threw is still
        // dropped from the map.
        activeHandles.clear()
    }

    /**
     * Each of the three types needs an Activity. With no current Activity every pool is skipped,
     * and a skipped pool has no entry in _pools or poolMetadata until buildPools runs again.
     */
    private fun buildPools() {
        for (config in poolsConfig) {
            val needsActivity =
                config.type is AdType.Interstitial ||
                    config.type is AdType.Rewarded ||
                    config.type is AdType.Native
            val activity = if (needsActivity) currentActivity() else null
            if (needsActivity && activity == null) {
                Log.w(
                    TAG,
                    "buildPools: no Activity available for pool '${config.id.value}' (${config.type}); " +
                        "пул будет создан позже, при следующем applyPools/initialize."
                )
                continue
            }

            // Each type gets a SimplePool with its own loader, and every loader shares the graph's
            // clock, bus and scope. activity is non-null here after the check above.
            val pool = when (config.type) {
                is AdType.Native -> SimplePool(
                    poolId = config.id,
                    preloadCount = config.preload,
                    singleLoader = AppLovinNativeSingleLoader(
                        activity = activity!!,
                        adUnitId = config.adUnitId,
                        poolId = config.id,
                        clock = clock,
                        bus = bus,
                    ),
                    scope = scope,
                    bus = bus,
                    clock = clock,
                )
                is AdType.Interstitial -> SimplePool(
                    poolId = config.id,
                    preloadCount = config.preload,
                    singleLoader = AppLovinInterstitialSingleLoader(
                        activity = activity!!,
                        adUnitId = config.adUnitId,
                        poolId = config.id,
                        clock = clock,
                        bus = bus,
                    ),
                    scope = scope,
                    bus = bus,
                    clock = clock,
                )
                is AdType.Rewarded -> SimplePool(
                    poolId = config.id,
                    preloadCount = config.preload,
                    singleLoader = AppLovinRewardedSingleLoader(
                        activity = activity!!,
                        adUnitId = config.adUnitId,
                        poolId = config.id,
                        clock = clock,
                        bus = bus,
                    ),
                    scope = scope,
                    bus = bus,
                    clock = clock,
                )
            }

            // Stored by config id, so lookups by PoolId in the show, take, fetch and preload paths
            // find this pool.
            _pools[config.id] = pool
            poolMetadata[config.id] = config

            // Emitted once per built pool. Skipped pools produce no event.
            bus.emit(
                AdEvent.PoolCreated(
                    pool = config.id,
                    type = config.type,
                    adUnitId = config.adUnitId,
                    preload = config.preload,
                )
            )
        }
    }

    /**
     * Применяет новый pools-конфиг: уничтожает существующие пулы (emit
     * `PoolDestroyed(reason=RECONFIGURE)`) и пересоздаёт их из нового списка
     * (emit `PoolCreated`).
     *
     *  - если `bootstrapped == false` — только сохраняем `poolsConfig`, его
     *    прочитает следующий `initialize()`;
     *  - если `canRequestAds == false` — пулы не пересоздаются, обновляется
     *    только `_initState`.
     */
    internal suspend fun applyPools(newPools: List<PoolConfig>) {
        // Stored before any branch, so the deferred initialize, the state transition and the
        // rebuild all read the new list.
        poolsConfigOrNull = newPools

        // При `bootstrapped == false` `initialize()` прочитает `poolsConfig`
        // при своём завершении.
        if (!bootstrapped) {
            // initialize will build from this list when it finishes, so nothing else is needed
            // here.
            onPoolsConfigChanged?.invoke()
            return
        }

        // При `canRequestAds == false` (consent ещё не выдан) пулы не создаём.
        if (!consent.canRequestAds.value) {
            // Existing pools, if any, are left in place with their old config. Only the state
            // moves, to Ready because a config is now set.
            onPoolsConfigChanged?.invoke()
            transitionToReadyOrWaitingPools()
            return
        }

        // Holding the show mutex makes the rebuild wait for any show in progress, and keeps new
        // shows out until the new pools exist.
        showFullScreenMutex.withLock {
            destroyAndRebuildPools()
        }
        onPoolsConfigChanged?.invoke()
        // With a config now present, this moves the state to Ready unless it is already Ready.
        transitionToReadyOrWaitingPools()
    }
}
