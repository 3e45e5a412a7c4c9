/*
 * Wraps a loaded MAX rewarded ad as a full-screen handle that listens for its own ad and revenue
 * callbacks, turns them into AdEvent emissions on the shared bus, and turns one show into a
 * suspended result. show() installs one-shot dismiss and fail listeners and then calls showAd.
 * onUserRewarded stores the reward, and onAdHidden or onAdDisplayFailed marks the handle destroyed
 * and invokes the matching listener. That listener resumes with the reward, Dismissed, or the
 * mapped error. Each callback that does work returns early once destroyed, and markShowStart must
 * run before display for a non-zero shown latency.
 */
package expo.modules.applovin.applovin.handles

import android.app.Activity
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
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

internal class AppLovinRewardedHandle(
    private val ad: MaxRewardedAd,
    override val poolId: PoolId,
    override val loadedAt: Instant,
    override val responseId: ResponseId,
    private val bus: EventBus,
) : FullScreenAdHandle,
    MaxRewardedAdListener,
    MaxAdRevenueListener {

    /**
     * Set by destroy(), a display failure or a hide; once true, the SDK callbacks below drop
     * further events.
     */
    @Volatile private var _isDestroyed: Boolean = false
    val isDestroyed: Boolean get() = _isDestroyed

    @Volatile override var placement: String? = null

    /**
     * Elapsed-realtime timestamp from markShowStart; zero means it was never marked.
     */
    @Volatile private var showStartedAtMs: Long = 0L

    @Volatile private var mediationAdapter: String? = null

    /**
     * Written by onUserRewarded and read once by the dismiss listener installed in show().
     */
    @Volatile private var pendingReward: ShowOutcome.Rewarded? = null
    @Volatile private var onDismissListener: (() -> Unit)? = null
    @Volatile private var onFailListener: ((AdError.Show) -> Unit)? = null

    /**
     * Keeps the Clicked event to at most one per handle, even if the SDK reports several clicks.
     */
    private val _wasClicked = AtomicBoolean(false)

    init {
        ad.setListener(this)
        ad.setRevenueListener(this)
    }

    override fun markShowStart(timestampMs: Long) { showStartedAtMs = timestampMs }

    private fun rememberMediation(maxAd: MaxAd) {
        if (mediationAdapter == null) {
            // A blank or failing networkName read leaves null, so a later callback can try again;
            // the first non-blank value is kept.
            mediationAdapter = runCatching { maxAd.networkName?.takeIf { it.isNotBlank() } }.getOrNull()
        }
    }

    /**
     * Each listener clears both slots before resuming, so only the first of hide or display
     * failure completes the call, and cont.isActive avoids resuming a cancelled continuation.
     */
    override suspend fun show(activity: Activity): AdOutcome<ShowOutcome> = suspendCancellableCoroutine { cont ->
        onDismissListener = {
            onDismissListener = null
            onFailListener = null
            if (cont.isActive) {
                // For example, a reward of amount 10 followed by a hide returns Ok(Rewarded) with
                // amount 10, while a hide with no reward returns Ok(Dismissed).
                val rewarded = pendingReward
                pendingReward = null
                if (rewarded != null) {
                    cont.resume(AdOutcome.Ok(rewarded))
                } else {
                    cont.resume(AdOutcome.Ok(ShowOutcome.Dismissed))
                }
            }
        }
        onFailListener = { err ->
            onDismissListener = null
            onFailListener = null
            if (cont.isActive) cont.resume(AdOutcome.Err(err))
        }
        ad.showAd(activity)
    }

    override fun destroy() {
        // runCatching swallows any exception from the SDK's destroy; a suspended show() is not
        // resumed here.
        _isDestroyed = true
        runCatching { ad.destroy() }
    }

    override fun onAdLoaded(ad: MaxAd) {
        if (_isDestroyed) return
        rememberMediation(ad)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
    }

    override fun onAdDisplayed(ad: MaxAd) {
        if (_isDestroyed) return
        rememberMediation(ad)
        // For example, a start marked at 5000 ms and a display at 5750 ms gives 750; an unmarked
        // start reports 0.
        val requestToShownMs = if (showStartedAtMs > 0L) {
            SystemClock.elapsedRealtime() - showStartedAtMs
        } else 0L
        bus.emit(
            AdEvent.Shown(
                pool = poolId,
                responseId = responseId,
                requestToShownMs = requestToShownMs,
                placement = placement,
                mediationAdapter = mediationAdapter,
            ),
        )
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        if (_isDestroyed) return
        rememberMediation(ad)
        val err = AppLovinErrorMapper.mapShow(error)
        // Marked destroyed before invoking the failure listener, so later callbacks from this ad
        // are ignored.
        _isDestroyed = true
        onFailListener?.invoke(err)
    }

    override fun onAdClicked(ad: MaxAd) {
        if (_isDestroyed) return
        rememberMediation(ad)
        if (_wasClicked.compareAndSet(false, true)) {
            bus.emit(
                AdEvent.Clicked(
                    pool = poolId,
                    responseId = responseId,
                    placement = placement,
                    mediationAdapter = mediationAdapter,
                ),
            )
        }
    }

    override fun onAdHidden(ad: MaxAd) {
        if (_isDestroyed) return
        rememberMediation(ad)
        // Any pending reward is delivered through the suspending show() continuation.
        bus.emit(
            AdEvent.Dismissed(
                pool = poolId,
                responseId = responseId,
                placement = placement,
                mediationAdapter = mediationAdapter,
            ),
        )
        // Set before resuming show(), so any reward, click or revenue callback arriving after the
        // hide is dropped.
        _isDestroyed = true
        onDismissListener?.invoke()
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        if (_isDestroyed) return
        rememberMediation(ad)
        // Held until the ad is hidden; show() then returns it as its outcome.
        pendingReward = ShowOutcome.Rewarded(type = reward.label ?: "", amount = reward.amount)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        if (_isDestroyed) return
        rememberMediation(ad)
        // Revenue is reported as ad.revenue with a fixed USD currency and UNKNOWN precision.
        bus.emit(
            AdEvent.Revenue(
                pool = poolId,
                responseId = responseId,
                revenue = Revenue(value = ad.revenue, currency = "USD", precision = Revenue.Precision.UNKNOWN),
                placement = placement,
                mediationAdapter = mediationAdapter,
            ),
        )
    }
}
