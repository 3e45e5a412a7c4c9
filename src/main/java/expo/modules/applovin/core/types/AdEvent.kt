/*
 * Defines every event the AppLovin module can report, as data classes under one sealed interface,
 * grouped into pool lifecycle, manager prefetch, the show funnel and diagnostics. Each event holds
 * only values, so code that emits events and code that consumes them share no state and need no
 * call order.
 */
package expo.modules.applovin.core.types

/**
 * Because the interface is sealed, a `when` over AdEvent can cover every subtype without an else
 * branch. Adding a subtype makes each such `when` fail to compile until it handles the new case.
 */
sealed interface AdEvent {

    // ── Pool lifecycle ───────────────────────────────────────────────────────

    data class PoolCreated(
        val pool: PoolId,
        val type: AdType,
        val adUnitId: AdUnitId,
        val preload: Int,
    ) : AdEvent

    /**
     * The size, target and pending counts are plain Ints with no checks, so nothing here stops
     * size from exceeding target.
     */
    data class PoolChanged(
        val pool: PoolId,
        val size: Int,
        val target: Int,
        val pending: Int,
        val reason: PoolChangeReason,
    ) : AdEvent

    /**
     * Nothing here ties requested to loaded plus failed. Since this is a data class, two fetches
     * with the same field values compare equal.
     */
    data class PoolFetched(
        val pool: PoolId,
        val reason: FetchReason,
        val attempt: Int,
        val requested: Int,
        val loaded: Int,
        val failed: Int,
        val durationMs: Long,
        val outcome: FetchOutcome,
        val primaryErrorCode: String?,
        val poolSizeBefore: Int,
    ) : AdEvent

    /**
     * Carries only the pool and a reason, with no counts of what the pool held.
     */
    data class PoolDestroyed(
        val pool: PoolId,
        val reason: PoolDestroyReason,
    ) : AdEvent

    // ── Manager ──────────────────────────────────────────────────────────────

    data class PoolPrefetch(
        val pool: PoolId,
        val requestedCount: Int,
        val poolSizeNow: Int,
        val inFlightNow: Int,
        val triggeredLoads: Int,
        val timeoutMs: Long?,
    ) : AdEvent

    // ── Show funnel ──────────────────────────────────────────────────────────

    data class Requested(
        val pool: PoolId,
        val responseId: ResponseId?,
        val placement: String? = null,
    ) : AdEvent

    /** Native ad assets bound to a view. */
    data class AdBound(
        val pool: PoolId,
        val responseId: ResponseId,
        val headline: String?,
        val body: String?,
        val callToAction: String?,
        val advertiser: String?,
        val price: String?,
        val store: String?,
        val starRating: Double?,
        val instanceId: String? = null,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean = false,
    ) : AdEvent

    /**
     * [aspectRatio] ad creative aspect ratio.
     * [hasVideo]    true when the creative contains video.
     */
    data class Shown(
        val pool: PoolId,
        val responseId: ResponseId,
        val requestToShownMs: Long = 0L,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean? = null,
        val mediationAdapter: String? = null,
    ) : AdEvent

    /**
     * hasVideo is a nullable Boolean here, so null can mean unknown. AdBound instead defaults it
     * to false, so a missing value there reads as no video.
     */
    data class Impression(
        val pool: PoolId,
        val responseId: ResponseId,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean? = null,
        val mediationAdapter: String? = null,
    ) : AdEvent

    /**
     * Holds the same fields as Impression, so only the class tells them apart. An Impression and a
     * Clicked with equal values are not equal, because data class equality also compares the
     * class.
     */
    data class Clicked(
        val pool: PoolId,
        val responseId: ResponseId,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean? = null,
        val mediationAdapter: String? = null,
    ) : AdEvent

    /**
     * Unlike the other funnel events, it leaves out aspectRatio and hasVideo.
     */
    data class Dismissed(
        val pool: PoolId,
        val responseId: ResponseId,
        val placement: String? = null,
        val mediationAdapter: String? = null,
    ) : AdEvent

    /**
     * [aspectRatio] ad creative aspect ratio.
     * [hasVideo]    true when the creative contains video.
     */
    data class Revenue(
        val pool: PoolId,
        val responseId: ResponseId,
        val revenue: expo.modules.applovin.core.types.Revenue,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean? = null,
        val mediationAdapter: String? = null,
    ) : AdEvent

    // ── Diagnostics ──────────────────────────────────────────────────────────

    data class InitStateChanged(
        val status: String,
    ) : AdEvent

    /**
     * The error is typed as AdError.Init, so this event can only carry initialization errors.
     */
    data class InitFailed(
        val error: AdError.Init,
    ) : AdEvent

    /**
     * errorCode and errorMessage default to null, so a successful consent update can be built
     * without them.
     */
    data class ConsentInfo(
        val before: ConsentStatus,
        val after: ConsentStatus,
        val attempts: Int,
        val bypass: Boolean,
        val errorCode: String? = null,
        val errorMessage: String? = null,
    ) : AdEvent

    /** Timing breakdown of the SDK initialization. */
    data class InitTiming(
        val status: InitTimingStatus,
        val totalMs: Long,
        val mobileAdsMs: Long,
        val umpMs: Long,
        val playServicesMs: Long,
        val mobileAdsPreloaded: Boolean,
        val isDebugSession: Boolean,
        val nativeStartedAtEpochMs: Long,
        val errorCode: String?,
    ) : AdEvent
}
