/*
 * Loads one rewarded ad through MaxRewardedAd and resumes with a FullScreenAdHandle once the SDK
 * reports a load. The listener set here acts only on load success or failure, and each path checks
 * that the continuation is still active before resuming it. Display and reward callbacks are
 * ignored at this stage. Response ids combine the clock time with a file-level counter shared by
 * every instance.
 */
package expo.modules.applovin.applovin.loaders

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import expo.modules.applovin.applovin.handles.AppLovinRewardedHandle
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdLoadException
import expo.modules.applovin.core.pool.SingleLoader
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Rewarded single-loader for AppLovin MAX. Plain class wrapping `MaxRewardedAd`.
 */
class AppLovinRewardedSingleLoader(
    private val activity: Activity,
    private val adUnitId: AdUnitId,
    private val poolId: PoolId,
    private val clock: Clock,
    private val bus: EventBus,
) : SingleLoader<FullScreenAdHandle> {

    @Suppress("DEPRECATION")
    override suspend fun load(): FullScreenAdHandle =
        suspendCancellableCoroutine { cont ->
            val ad = MaxRewardedAd.getInstance(adUnitId.value, activity)

            val listener = object : MaxRewardedAdListener {
                override fun onAdLoaded(maxAd: MaxAd) {
                    // If the caller is no longer waiting, no handle is built and the loaded ad is
                    // left as it is.
                    if (!cont.isActive) return
                    // The id has the form "applovin-rewarded-<epoch millis>#<counter>"; with the
                    // clock at 1000 ms on the first load in the process, it is
                    // "applovin-rewarded-1000#1". clock.now() is read again for loadedAt, so the
                    // two times can differ.
                    val responseId = ResponseId(RESPONSE_ID_COUNTER.incrementAndGet().let {
                        "applovin-rewarded-${clock.now().toEpochMilliseconds()}#$it"
                    })
                    val handle = AppLovinRewardedHandle(
                        ad = ad,
                        poolId = poolId,
                        loadedAt = clock.now(),
                        responseId = responseId,
                        bus = bus,
                    )
                    cont.resume(handle)
                }

                // The SDK error code goes into AdLoadException unmapped, and a null message falls
                // back to "rewarded load failed".
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    if (!cont.isActive) return
                    cont.resumeWithException(
                        AdLoadException(error.code, error.message ?: "rewarded load failed"),
                    )
                }

                // Show-time callbacks, including onUserRewarded, do nothing during loading.
                override fun onAdDisplayed(maxAd: MaxAd) { /* no-op pre-show */ }
                override fun onAdHidden(maxAd: MaxAd) { /* no-op pre-show */ }
                override fun onAdClicked(maxAd: MaxAd) { /* no-op pre-show */ }
                override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) { /* no-op pre-show */ }
                override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
                    /* no-op pre-show */
                }
            }

            ad.setListener(listener)
            // loadAd follows setListener, so the listener is in place before any callback arrives.
            ad.loadAd()
        }
}

/**
 * Shared process-wide and starting at 0, so the first incrementAndGet yields 1; atomic increments
 * keep counter values distinct across concurrent loads.
 */
private val RESPONSE_ID_COUNTER = AtomicLong(0)
