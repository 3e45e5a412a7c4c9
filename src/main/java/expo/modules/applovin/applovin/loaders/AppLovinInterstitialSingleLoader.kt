/*
 * Loads one AppLovin MAX interstitial inside a cancellable coroutine and returns it wrapped as a
 * FullScreenAdHandle. A temporary listener handles only load success and failure. On success, the
 * ad's listener and revenue listener move to the new handle. Load success, load failure and
 * cancellation race on one AtomicBoolean, and only the first to flip it acts, so the continuation
 * resumes at most once and the ad is destroyed by whichever path has to discard it.
 */
package expo.modules.applovin.applovin.loaders

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.applovin.handles.AppLovinInterstitialHandle
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdLoadException
import expo.modules.applovin.core.pool.SingleLoader
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * AppLovin interstitial single-loader built on `MaxInterstitialAd` + `AppLovinErrorMapper`.
 */
class AppLovinInterstitialSingleLoader(
    private val activity: Activity,
    private val adUnitId: AdUnitId,
    private val poolId: PoolId,
    private val clock: Clock,
    private val bus: EventBus,
) : SingleLoader<FullScreenAdHandle> {

    @Suppress("DEPRECATION")
    override suspend fun load(): FullScreenAdHandle =
        suspendCancellableCoroutine { cont ->
            val ad = MaxInterstitialAd(adUnitId.value, activity)
            // Whichever of onAdLoaded, onAdLoadFailed or the cancellation handler flips this first
            // wins; later arrivals return without touching the ad or the continuation.
            val settled = AtomicBoolean(false)

            val listener = object : MaxAdListener {
                override fun onAdLoaded(maxAd: MaxAd) {
                    if (!settled.compareAndSet(false, true)) return
                    // The load won the CAS but the caller is already cancelled, so the
                    // cancellation handler skipped destroy and this path must destroy the ad
                    // instead.
                    if (!cont.isActive) {
                        runCatching { ad.destroy() }
                        return
                    }
                    // The response id is a fresh random UUID made here, not a value read from the
                    // MaxAd.
                    val responseId = ResponseId(UUID.randomUUID().toString())
                    val handle = AppLovinInterstitialHandle(
                        ad = ad,
                        poolId = poolId,
                        loadedAt = clock.now(),
                        responseId = responseId,
                        bus = bus,
                    )
                    // From here on, display, hide, click and revenue callbacks reach the handle
                    // rather than this load-time listener.
                    ad.setListener(handle)
                    ad.setRevenueListener(handle)
                    cont.resume(handle)
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    if (!settled.compareAndSet(false, true)) return
                    runCatching { ad.destroy() }
                    if (cont.isActive) {
                        // mapLoad turns the SDK error into the nativeCode and message carried by
                        // AdLoadException.
                        val mapped = AppLovinErrorMapper.mapLoad(error)
                        cont.resumeWithException(
                            AdLoadException(mapped.nativeCode, mapped.message),
                        )
                    }
                }

                // These callbacks only matter once the ad is shown, and by then the handle has
                // replaced this listener.
                override fun onAdDisplayed(maxAd: MaxAd) { /* not relevant before use */ }
                override fun onAdHidden(maxAd: MaxAd) { /* not relevant before use */ }
                override fun onAdClicked(maxAd: MaxAd) { /* not relevant before use */ }
                override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) { /* not relevant before use */ }
            }

            ad.setListener(listener)
            cont.invokeOnCancellation {
                // Destroys the ad only if neither load callback has settled first; otherwise the
                // winning callback owns the ad.
                if (settled.compareAndSet(false, true)) {
                    runCatching { ad.destroy() }
                }
            }
            // Called last, so the listener and the cancellation handler are in place before the
            // SDK can call back.
            ad.loadAd()
        }
}
