/*
 * Loads one native ad through MaxNativeAdLoader inside a cancellable coroutine. Completing the
 * coroutine is left to NativeAdListener, which receives the continuation, the loader and this
 * instance. Revenue callbacks are routed through activeHandles, a synchronized identity map from
 * MaxAd to handle. Each paid callback whose handle is found and not destroyed marks an impression,
 * then emits an Impression event followed by a Revenue event on the bus. poolId, clock, bus and
 * activeHandles are internal, so module code holding this instance can read them.
 */
package expo.modules.applovin.applovin.loaders

import android.app.Activity
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import expo.modules.applovin.applovin.bridge.NativeAdLoaderReflection
import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.SingleLoader
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.Revenue
import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class AppLovinNativeSingleLoader(
    private val activity: Activity,
    private val adUnitId: AdUnitId,
    internal val poolId: PoolId,
    internal val clock: Clock,
    internal val bus: EventBus,
) : SingleLoader<NativeAdHandle> {

    /** Registry активных handle-ов для routing revenue; ключи MaxAd сравниваются по identity. */
    internal val activeHandles: MutableMap<MaxAd, AppLovinNativeAdHandle> =
        Collections.synchronizedMap(IdentityHashMap())

    override suspend fun load(): NativeAdHandle =
        suspendCancellableCoroutine { cont ->
            val loader = MaxNativeAdLoader(adUnitId.value, activity)

            // Runs before any listener is attached or any load starts. If it throws, the exception
            // leaves the coroutine block and load fails without requesting an ad.
            NativeAdLoaderReflection.verify(loader)

            attachListeners(loader, cont)

            // Any cancellation destroys the loader; runCatching keeps an exception from destroy
            // from escaping the handler.
            cont.invokeOnCancellation {
                runCatching { loader.destroy() }
            }
            loader.loadAd()
        }

    @Suppress("DEPRECATION")
    private fun attachListeners(
        loader: MaxNativeAdLoader,
        cont: CancellableContinuation<NativeAdHandle>,
    ) {
        // The revenue listener set below handles paid callbacks for every ad this loader produces,
        // not just the first.
        loader.setNativeAdListener(NativeAdListener(cont, loader, this))
        loader.setRevenueListener(
            object : MaxAdRevenueListener {
                override fun onAdRevenuePaid(ad: MaxAd) {
                    // The lookup is by MaxAd identity. A callback for an ad with no registered
                    // handle is logged and produces no events.
                    val handle = activeHandles[ad]
                    if (handle == null) {
                        Log.w(TAG, "onAdRevenuePaid: handle для ad не найден (возможно, уже destroyed)")
                        return
                    }
                    // A handle that is already destroyed yields neither an impression mark nor any
                    // event.
                    if (handle.isDestroyed) return
                    // A paid-revenue callback serves as the impression signal, so the handle is
                    // marked before either event goes out.
                    handle.markImpression()
                    bus.emit(
                        AdEvent.Impression(
                            pool = handle.poolId,
                            responseId = handle.responseId,
                            placement = handle.placement,
                            aspectRatio = handle.mediaAspectRatio,
                            hasVideo = null,
                            mediationAdapter = handle.mediationAdapter,
                        ),
                    )
                    // The value comes from the MaxAd, the currency is fixed to "USD" with UNKNOWN
                    // precision, and hasVideo is null in both events.
                    bus.emit(
                        AdEvent.Revenue(
                            pool = handle.poolId,
                            responseId = handle.responseId,
                            revenue = Revenue(
                                value = ad.getRevenue(),
                                currency = "USD",
                                precision = Revenue.Precision.UNKNOWN,
                            ),
                            placement = handle.placement,
                            aspectRatio = handle.mediaAspectRatio,
                            hasVideo = null,
                            mediationAdapter = handle.mediationAdapter,
                        ),
                    )
                }
            },
        )
    }

    companion object {
        /**
         * Log tag used for the missing-handle warning.
         */
        private const val TAG = "ExpoAdmob.AppLovinNL"
    }
}
