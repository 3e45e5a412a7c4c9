package expo.modules.applovin.applovin.bridge

import com.applovin.mediation.nativeAds.MaxNativeAd

import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle

internal object NativeAdBridge {

    private const val TAG = "ExpoAdmob.AppLovinBridge"

    // Builds the data record for a loaded native ad; asset fields stay null
    // when the native ad cannot be read.
    fun serialize(handle: AppLovinNativeAdHandle): AdHandleDataRecord {
        val nativeAd: MaxNativeAd? = runCatching { handle.maxAd.nativeAd }.getOrNull()
        return AdHandleDataRecord(
            responseId = handle.responseId.value,
            headline = nativeAd?.title,
            body = nativeAd?.body,
            callToAction = nativeAd?.callToAction,
            advertiser = nativeAd?.advertiser,
            store = null,
            price = null,
            starRating = handle.starRating,
            aspectRatio = handle.mediaAspectRatio,
            hasVideo = false,
        )
    }

    fun unbind() {}
}
