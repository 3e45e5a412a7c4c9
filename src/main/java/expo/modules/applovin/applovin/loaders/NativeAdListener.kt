/*
 * Connects one MaxNativeAdLoader load to a suspended caller. The owning AppLovinNativeSingleLoader
 * supplies the pool id, clock and event bus for the handle. Its activeHandles map, keyed by MaxAd,
 * is how later clicks find the handle. Each handle is given a callback that removes its own entry
 * from that map.
 */
package expo.modules.applovin.applovin.loaders

import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.pool.AdLoadException
import expo.modules.applovin.core.types.ResponseId
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes a native load: a loaded ad becomes a handle registered in the loader's `activeHandles`
 * (revenue is routed through that map); a failure resumes with the mapped error.
 */
internal class NativeAdListener(
    private val cont: CancellableContinuation<NativeAdHandle>,
    private val loader: MaxNativeAdLoader,
    private val owner: AppLovinNativeSingleLoader,
) : MaxNativeAdListener() {

    override fun onNativeAdLoaded(nativeAdView: View?, ad: MaxAd) {
        val handle = AppLovinNativeAdHandle(
            maxAd = ad,
            loaderRef = loader,
            poolId = owner.poolId,
            loadedAt = owner.clock.now(),
            responseId = ResponseId(UUID.randomUUID().toString()),
            bus = owner.bus,
            onDestroyCallback = { owner.activeHandles.remove(it) },
        )
        // The handle is registered before the continuation is checked. If the caller has already
        // stopped waiting, the handle is destroyed at once instead of being handed out.
        owner.activeHandles[ad] = handle
        if (cont.isActive) cont.resume(handle) else handle.destroy()
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        // A failure that arrives after cancellation is dropped, since a continuation may be
        // resumed only once.
        if (!cont.isActive) return
        val mapped = AppLovinErrorMapper.mapLoad(error)
        cont.resumeWithException(AdLoadException(mapped.nativeCode, mapped.message))
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        // A click for an ad with no registered handle is ignored.
        owner.activeHandles[ad]?.emitClick()
    }
}
