package expo.modules.applovin.applovin.bridge

import android.view.View

// Called when a native ad view is destroyed; releases its ad.
private object DestroyAdViewCallback : (View) -> Unit {
    /**
     * Unchecked cast: any View that is not a NativeAdView throws ClassCastException.
     */
    override fun invoke(it: View) = (it as NativeAdView).destroy()
}
