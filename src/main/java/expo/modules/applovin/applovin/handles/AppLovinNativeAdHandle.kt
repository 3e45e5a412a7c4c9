package expo.modules.applovin.applovin.handles

import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader

import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.ads.NativeAssetBinding
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.roundToLong
import kotlin.time.Instant

/**
 * Wraps a single loaded [MaxAd] for native rendering. Released once via
 * [destroy], which destroys the ad through [loaderRef] and then notifies
 * [onDestroyCallback].
 *
 * Every live handle is counted in a process-wide counter that is
 * incremented on construction and decremented on [destroy].
 */
internal class AppLovinNativeAdHandle(
    internal val maxAd: MaxAd,
    internal val loaderRef: MaxNativeAdLoader,
    override val poolId: PoolId,
    override val loadedAt: Instant,
    override val responseId: ResponseId,
    private val bus: EventBus,
    private val onDestroyCallback: ((MaxAd) -> Unit)? = null,
) : NativeAdHandle {
    companion object {
        /**
         * Count of handles constructed but not yet destroyed, shared by all instances.
         */
        private val LIVE = AtomicInteger(0)

        private const val TAG: String = "ExpoAdmob.AppLovinNH"
    }

    @Volatile override var placement: String? = null

    @Volatile var isDestroyed: Boolean = false
        private set

    @Volatile private var _hadImpression: Boolean = false
    override val hadImpression: Boolean get() = _hadImpression

    // Ensures a handle emits at most one Clicked event.
    internal val _wasClicked = AtomicBoolean(false)

    /** Marks that an impression was recorded. Idempotent. */
    internal fun markImpression() { _hadImpression = true }

    /**
     * Gated `Clicked` emit. Returns `true` when called the FIRST time on a
     * live handle; `false` when destroyed or already clicked.
     */
    internal fun emitClick(): Boolean {
        if (isDestroyed) return false
        // Checked after the destroyed test, so a click on a destroyed handle does not use up the
        // one allowed emit.
        if (!_wasClicked.compareAndSet(false, true)) return false
        bus.emit(
            AdEvent.Clicked(
                poolId,
                responseId,
                placement,
                mediaAspectRatio,
                null,
                mediationAdapter,
            )
        )
        Log.i(TAG, "emitClick: EMIT Clicked responseId=$responseId network=$mediationAdapter")
        return true
    }

    // Mediation network that served the ad; null when blank or unreadable.
    internal val mediationAdapter: String? = runCatching { maxAd.networkName }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }

    // Creative aspect ratio rounded to two decimals; null when unknown or
    // not positive.
    internal val mediaAspectRatio: Double? = runCatching {
        // Example: 1.7777 becomes 177.77, rounds to 178, and yields 1.78. A zero or negative
        // ratio, or any exception while reading it, gives null.
        maxAd.nativeAd?.mediaContentAspectRatio?.toDouble()?.takeIf { it > 0.0 }
            ?.let { v -> (v * 100.0).roundToLong() / 100.0 }
    }.getOrNull()

    // Star rating of the native ad, when provided.
    internal val starRating: Double? = runCatching { maxAd.nativeAd?.starRating }
        .getOrNull()

    /**
     * Runs after the property initializers above, once per instance. Only the first destroy() call
     * undoes it.
     */
    init {
        LIVE.incrementAndGet()
    }

    override fun bindTo(binding: NativeAssetBinding) {
        // No-op.
    }

    override fun destroy() {
        // The guard makes destroy() idempotent, so the loader release, the callback and the
        // decrement each happen at most once.
        if (isDestroyed) return
        isDestroyed = true
        // Release the ad through its loader, then notify the owner.
        runCatching { loaderRef.destroy(maxAd) }.onFailure {
            Log.w(TAG, "destroy: loader.destroy(maxAd) failed", it)
        }
        // Runs even when the loader release failed, and receives the same MaxAd.
        runCatching { onDestroyCallback?.invoke(maxAd) }.onFailure {
            Log.w(TAG, "destroy: onDestroyCallback failed", it)
        }
        // Decremented after both steps, whether or not either one threw.
        LIVE.decrementAndGet()
    }
}
