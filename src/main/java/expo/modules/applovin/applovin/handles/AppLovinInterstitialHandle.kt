package expo.modules.applovin.applovin.handles

import android.app.Activity
import android.os.SystemClock

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd

import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.ads.ShowOutcome
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdOutcome
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.applovin.core.types.Revenue

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.time.Instant

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wraps a single [MaxInterstitialAd]. Consumed once via [show] or released
 * via [destroy].
 *
 * [show] suspends until the ad is dismissed or fails to show. Clicks are
 * emitted at most once per handle.
 */
internal class AppLovinInterstitialHandle(
    private val ad: MaxInterstitialAd,
    override val poolId: PoolId,
    override val loadedAt: Instant,
    override val responseId: ResponseId,
    private val bus: EventBus,
) : FullScreenAdHandle, MaxAdListener, MaxAdRevenueListener {

    @Volatile override var placement: String? = null

    /**
     * Mediation network that served the ad, read from [MaxAd.getNetworkName]
     * on the first callback that provides it. Null when the name is blank.
     */
    @Volatile private var mediationAdapter: String? = null

    /**
     * Timestamp stamped by [markShowStart]. `0` means no show was started,
     * in which case the reported show duration is 0.
     */
    @Volatile private var showStartedAtMs: Long = 0L
    /**
     * Must use the SystemClock.elapsedRealtime() clock, because onAdDisplayed subtracts it from
     * that clock.
     */
    override fun markShowStart(timestampMs: Long) { showStartedAtMs = timestampMs }

    /**
     * Captures the MAX mediation `networkName` once per handle. Null when
     * MAX returns a blank value or the read fails.
     */
    private fun captureMediationAdapter(ad: MaxAd) {
        // The first non-blank name wins. A blank or failed read leaves it null, so a later
        // callback can try again.
        if (mediationAdapter != null) return
        mediationAdapter = runCatching { ad.networkName }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    @Volatile var isDestroyed: Boolean = false
        private set

    private val _wasClicked = AtomicBoolean(false)

    @Volatile private var onDismissListener: (() -> Unit)? = null
    @Volatile private var onFailListener: ((AdError.Show) -> Unit)? = null

    override suspend fun show(activity: Activity): AdOutcome<ShowOutcome> {
        // Resumes only through the two listeners. The isActive checks make a callback that arrives
        // after cancellation or after a first resume a no-op.
        return suspendCancellableCoroutine { cont ->
            // One-shot listeners; both are cleared on the first fire.
            onDismissListener = {
                onDismissListener = null
                onFailListener = null
                if (cont.isActive) cont.resume(AdOutcome.Ok(ShowOutcome.Dismissed))
            }
            onFailListener = { err ->
                onDismissListener = null
                onFailListener = null
                if (cont.isActive) cont.resume(AdOutcome.Err(err))
            }

            // When the ad is not ready, the handle is marked destroyed so later MAX callbacks are
            // dropped, and the caller gets an Internal error instead of a showAd call.
            if (!ad.isReady) {
                isDestroyed = true
                onFailListener?.invoke(
                    AdError.Show.Internal(
                        message = "interstitial not ready at show()",
                        domain = "com.applovin.sdk",
                        nativeCode = -1,
                    )
                )
                // The continuation has already resumed through onFailListener, so showAd is
                // skipped.
                return@suspendCancellableCoroutine
            }

            ad.showAd(activity)
        }
    }

    override fun destroy() {
        isDestroyed = true
        // isDestroyed is set first so callbacks raised during ad.destroy() are dropped. Any
        // exception from the SDK is swallowed.
        runCatching { ad.destroy() }
    }

    // ---- MaxAdListener (load/show lifecycle) ----------------------------

    override fun onAdLoaded(ad: MaxAd) {
        // No-op on the handle.
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // No-op on the handle.
    }

    override fun onAdDisplayed(ad: MaxAd) {
        if (isDestroyed) return
        captureMediationAdapter(ad)
        // Duration since markShowStart(); 0 when no start was stamped.
        val duration = if (showStartedAtMs > 0L) SystemClock.elapsedRealtime() - showStartedAtMs else 0L
        // Example: started at 10_000 ms and displayed at 12_500 ms gives durationMs = 2500. Shown
        // and Impression are both emitted for the same display.
        bus.emit(AdEvent.Shown(
          poolId,
          responseId,
          requestToShownMs = duration,
          placement = placement,
          mediationAdapter = mediationAdapter,
        ))
        bus.emit(AdEvent.Impression(
          poolId,
          responseId,
          placement = placement,
          mediationAdapter = mediationAdapter,
        ))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        if (isDestroyed) return
        captureMediationAdapter(ad)
        val err = AppLovinErrorMapper.mapShow(error)
        // Marked destroyed before resuming, so no Dismissed, click or revenue event follows a
        // display failure.
        isDestroyed = true
        onFailListener?.invoke(err)
    }

    override fun onAdClicked(ad: MaxAd) {
        if (isDestroyed) return
        // compareAndSet lets only one click emit, even when callbacks race.
        if (!_wasClicked.compareAndSet(false, true)) return
        captureMediationAdapter(ad)
        bus.emit(AdEvent.Clicked(
          poolId,
          responseId,
          placement = placement,
          mediationAdapter = mediationAdapter,
        ))
    }

    override fun onAdHidden(ad: MaxAd) {
        if (isDestroyed) return
        captureMediationAdapter(ad)
        // Dismissed reaches the bus before show() returns Dismissed to its caller.
        bus.emit(AdEvent.Dismissed(
          poolId,
          responseId,
          placement = placement,
          mediationAdapter = mediationAdapter,
        ))
        // Set after the emit because the guard above drops every later callback, including a late
        // revenue callback.
        isDestroyed = true
        onDismissListener?.invoke()
    }

    // ---- MaxAdRevenueListener ------------------------------------------

    /**
     * Per-impression revenue callback. Emits an [AdEvent.Revenue] with the
     * revenue reported by [MaxAd.getRevenue], in USD with unknown precision.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        if (isDestroyed) return
        captureMediationAdapter(ad)
        bus.emit(AdEvent.Revenue(
          poolId,
          responseId,
          Revenue(ad.revenue, "USD", Revenue.Precision.UNKNOWN),
          placement = placement,
          mediationAdapter = mediationAdapter,
        ))
    }
}
