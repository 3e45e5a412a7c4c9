/*
 * Converts ad and pool lifecycle events and ad errors into Android Bundles with fixed string keys,
 * and gives each event its JavaScript event name through jsName. The constructor builds a
 * pool-to-ad-type lookup once from the pool configs. serialize reads that lookup for pool-scoped
 * events and dispatches on the event subclass. Nested bundles come from serializeRevenue and
 * serializeInitError, and private helpers map enums to lowercase snake_case strings. Most optional
 * fields are written only when non-null, so the receiver sees the key missing rather than null.
 * The error-code mappers live in the companion object so they can be called without an instance.
 */
package expo.modules.applovin.applovin.bridge

import android.os.Bundle

import expo.modules.applovin.applovin.config.PoolConfig
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.ConsentStatus
import expo.modules.applovin.core.types.FetchOutcome
import expo.modules.applovin.core.types.FetchReason
import expo.modules.applovin.core.types.InitTimingStatus
import expo.modules.applovin.core.types.PoolChangeReason
import expo.modules.applovin.core.types.PoolDestroyReason
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.Revenue

import java.util.Locale

internal class EventSerializer(pools: List<PoolConfig>) {

    /**
     * Built once from the constructor list and never updated, so pools created later are not in
     * it. associate keeps the last entry for a repeated id: two configs with id "a", first Native
     * then Rewarded, leave "a" mapped to "rewarded".
     */
    private val poolTypes: Map<PoolId, String> = pools.associate { p ->
        p.id to when (p.type) {
            is AdType.Native -> "native"
            is AdType.Interstitial -> "interstitial"
            is AdType.Rewarded -> "rewarded"
        }
    }

    /**
     * A pool missing from the lookup yields an empty string, not an exception, so events for it
     * still serialize with an empty type.
     */
    private fun typeOf(pool: PoolId): String = poolTypes[pool] ?: ""

    /**
     * The when has no else branch, so a new AdEvent subclass will not compile until it is named
     * here and in serialize; these strings must match the event names the JavaScript side listens
     * for.
     */
    fun jsName(event: AdEvent): String = when (event) {
        is AdEvent.AdBound -> "onAdBound"
        is AdEvent.Shown -> "onAdShown"
        is AdEvent.Impression -> "onAdImpression"
        is AdEvent.Revenue -> "onAdRevenue"
        is AdEvent.Clicked -> "onAdClicked"
        is AdEvent.Dismissed -> "onAdDismissed"
        is AdEvent.Requested -> "onAdRequested"
        is AdEvent.PoolFetched -> "onPoolFetched"
        is AdEvent.PoolPrefetch -> "onPoolPrefetch"
        is AdEvent.PoolChanged -> "onPoolChanged"
        is AdEvent.PoolCreated -> "onPoolCreated"
        is AdEvent.PoolDestroyed -> "onPoolDestroyed"
        is AdEvent.InitStateChanged -> "onInitStateChanged"
        is AdEvent.InitFailed -> "onInitFailed"
        is AdEvent.InitTiming -> "onInitTiming"
        is AdEvent.ConsentInfo -> "onConsentInfo"
    }

    fun serialize(event: AdEvent): Bundle = when (event) {
        is AdEvent.AdBound -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("responseId", event.responseId.value)
            event.instanceId?.let { putString("instanceId", it) }
            event.headline?.let { putString("headline", it) }
            event.body?.let { putString("body", it) }
            event.callToAction?.let { putString("callToAction", it) }
            event.advertiser?.let { putString("advertiser", it) }
            event.price?.let { putString("price", it) }
            event.store?.let { putString("store", it) }
            event.starRating?.let { putDouble("starRating", it) }
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            putBoolean("hasVideo", event.hasVideo)
        }
        is AdEvent.Shown -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            // Key casing is mixed across events (camelCase placement and aspectRatio, snake_case
            // timing and adapter keys); the receiver reads these exact spellings, so renaming any
            // key changes the payload contract.
            putLong("request_to_shown_ms", event.requestToShownMs)
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            event.hasVideo?.let { putBoolean("hasVideo", it) }
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }
        is AdEvent.Impression -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            event.hasVideo?.let { putBoolean("hasVideo", it) }
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }
        is AdEvent.Revenue -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            // Revenue is nested as its own bundle under "revenue" rather than flattened into this
            // one.
            putBundle("revenue", serializeRevenue(event.revenue))
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            event.hasVideo?.let { putBoolean("hasVideo", it) }
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }
        is AdEvent.Clicked -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            event.hasVideo?.let { putBoolean("hasVideo", it) }
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }
        is AdEvent.Dismissed -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }
        is AdEvent.Requested -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            // Unlike the let-guarded fields elsewhere, this writes the key even when the response
            // id is null, so the bundle holds "id" with a null value.
            putString("id", event.responseId?.value)
        }
        is AdEvent.PoolFetched -> Bundle().apply {
            putString("pool", event.pool.value)
            // Fetch and prefetch events use "ad_type" for the looked-up type, whereas the per-ad
            // events above use "type".
            putString("ad_type", typeOf(event.pool))
            putString("reason", reasonToJs(event.reason))
            putInt("attempt", event.attempt)
            putInt("requested", event.requested)
            putInt("loaded", event.loaded)
            putInt("failed", event.failed)
            putLong("duration_ms", event.durationMs)
            putString("outcome", outcomeToJs(event.outcome))
            event.primaryErrorCode?.let { putString("primary_error_code", it) }
            putInt("pool_size_before", event.poolSizeBefore)
        }
        is AdEvent.PoolPrefetch -> Bundle().apply {
            putString("pool", event.pool.value)
            putString("ad_type", typeOf(event.pool))
            putInt("requested_count", event.requestedCount)
            putInt("pool_size_now", event.poolSizeNow)
            putInt("in_flight_now", event.inFlightNow)
            putInt("triggered_loads", event.triggeredLoads)
            event.timeoutMs?.let { putLong("timeout_ms", it) }
        }
        is AdEvent.PoolChanged -> Bundle().apply {
            putString("pool", event.pool.value)
            putInt("size", event.size)
            putInt("target", event.target)
            putInt("pending", event.pending)
            // Exhaustive mapping over PoolChangeReason; a new reason fails compilation here until
            // given a string.
            putString("reason", when (event.reason) {
                PoolChangeReason.Acquired -> "acquired"
                PoolChangeReason.Returned -> "returned"
                PoolChangeReason.Expired -> "expired"
                PoolChangeReason.LateImpression -> "late_impression"
                PoolChangeReason.FetchCompleted -> "fetch_completed"
                PoolChangeReason.TargetChanged -> "target_changed"
            })
        }
        is AdEvent.PoolCreated -> Bundle().apply {
            putString("pool", event.pool.value)
            // The type comes from the event itself, not from poolTypes, so it is filled even for a
            // pool absent from the constructor list.
            putString("type", adTypeToJs(event.type))
            putString("adUnitId", event.adUnitId.value)
            putInt("preload", event.preload)
        }
        is AdEvent.PoolDestroyed -> Bundle().apply {
            putString("pool", event.pool.value)
            putString("reason", event.reason.toJsString())
        }
        is AdEvent.InitStateChanged -> Bundle().apply {
            putString("status", event.status)
        }
        is AdEvent.InitFailed -> Bundle().apply {
            putBundle("error", serializeInitError(event.error))
        }
        is AdEvent.InitTiming -> Bundle().apply {
            // Only Success maps to "success"; every other InitTimingStatus value is reported as
            // "failed".
            putString("status", if (event.status == InitTimingStatus.Success) "success" else "failed")
            putLong("total_ms", event.totalMs)
            putLong("mobile_ads_ms", event.mobileAdsMs)
            putLong("ump_ms", event.umpMs)
            putLong("play_services_ms", event.playServicesMs)
            putBoolean("mobile_ads_preloaded", event.mobileAdsPreloaded)
            putBoolean("is_debug_session", event.isDebugSession)
            putLong("native_started_at_epoch_ms", event.nativeStartedAtEpochMs)
            event.errorCode?.let { putString("error_code", it) }
        }
        is AdEvent.ConsentInfo -> Bundle().apply {
            putString("before", event.before.toJsString())
            putString("after", event.after.toJsString())
            putInt("attempts", event.attempts)
            putBoolean("bypass", event.bypass)
            event.errorCode?.let { putString("error_code", it) }
            event.errorMessage?.let { putString("error_message", it) }
        }
    }

    /**
     * Load and Show errors share one shape of code, message, domain and nativeCode. Init errors
     * delegate below and carry only code and message.
     */
    fun serializeError(error: AdError): Bundle = when (error) {
        is AdError.Load -> Bundle().apply {
            putString("code", loadCode(error))
            putString("message", error.message)
            putString("domain", error.domain)
            putInt("nativeCode", error.nativeCode)
        }
        is AdError.Show -> Bundle().apply {
            putString("code", showCode(error))
            putString("message", error.message)
            putString("domain", error.domain)
            putInt("nativeCode", error.nativeCode)
        }
        is AdError.Init -> serializeInitError(error)
    }

    /**
     * Also used by serialize for InitFailed, so an init error has the same bundle shape whether it
     * arrives as an event or through serializeError.
     */
    fun serializeInitError(error: AdError.Init): Bundle = Bundle().apply {
        putString("code", initCode(error))
        putString("message", error.message)
    }

    /**
     * Used for both the before and after fields of a consent event.
     */
    private fun ConsentStatus.toJsString(): String = when (this) {
        ConsentStatus.Unknown -> "unknown"
        ConsentStatus.NotRequired -> "not_required"
        ConsentStatus.Required -> "required"
        ConsentStatus.Obtained -> "obtained"
    }

    /**
     * Repeats the mapping used to build poolTypes; the two must stay in step or a pool's created
     * type and its later event type will disagree.
     */
    private fun adTypeToJs(type: AdType): String = when (type) {
        is AdType.Native -> "native"
        is AdType.Interstitial -> "interstitial"
        is AdType.Rewarded -> "rewarded"
    }

    /**
     * Exhaustive over PoolDestroyReason.
     */
    private fun PoolDestroyReason.toJsString(): String = when (this) {
        PoolDestroyReason.RECONFIGURE -> "reconfigure"
        PoolDestroyReason.SHUTDOWN -> "shutdown"
    }

    /**
     * Exhaustive over FetchReason.
     */
    private fun reasonToJs(reason: FetchReason): String = when (reason) {
        FetchReason.AUTO_REFILL -> "auto_refill"
        FetchReason.ENSURE_PRELOADED -> "ensure_preloaded"
    }

    /**
     * Exhaustive over FetchOutcome.
     */
    private fun outcomeToJs(outcome: FetchOutcome): String = when (outcome) {
        FetchOutcome.FULL_FILL -> "full_fill"
        FetchOutcome.PARTIAL_FILL -> "partial_fill"
        FetchOutcome.NO_FILL -> "no_fill"
        FetchOutcome.ERROR -> "error"
    }

    /**
     * The currency is passed through as given, and the value is written as a double with no
     * rounding.
     */
    fun serializeRevenue(revenue: Revenue): Bundle = Bundle().apply {
        putDouble("value", revenue.value)
        putString("currency", revenue.currency)
        // Derived from the enum constant's name, so a constant named FOO_BAR becomes "foo_bar";
        // renaming a constant changes the emitted string. Locale.ROOT keeps the casing the same on
        // every device, avoiding locale rules such as Turkish dotted and dotless i.
        putString("precision", revenue.precision.name.lowercase(Locale.ROOT))
    }

    companion object {
        @JvmStatic
        fun loadCode(e: AdError.Load): String = when (e) {
            is AdError.Load.NoFill -> "no_fill"
            is AdError.Load.MediationNoFill -> "mediation_no_fill"
            is AdError.Load.NetworkError -> "network_error"
            is AdError.Load.InvalidRequest -> "invalid_request"
            is AdError.Load.Timeout -> "timeout"
            is AdError.Load.Internal -> "internal"
        }

        /**
         * Both Show.Internal and Load.Internal emit "internal", so the code alone does not tell a
         * load failure from a show failure.
         */
        @JvmStatic
        fun showCode(e: AdError.Show): String = when (e) {
            is AdError.Show.NotReady -> "not_ready"
            is AdError.Show.AdReused -> "ad_reused"
            is AdError.Show.AppNotForeground -> "app_not_foreground"
            is AdError.Show.MediationShowError -> "mediation_show_error"
            is AdError.Show.Internal -> "internal"
        }

        /**
         * Init.Internal also emits "internal", so the receiver must know the error's context to
         * tell the three internal codes apart.
         */
        @JvmStatic
        fun initCode(e: AdError.Init): String = when (e) {
            is AdError.Init.PlayServicesMissing -> "play_services_missing"
            is AdError.Init.Internal -> "internal"
        }
    }
}
