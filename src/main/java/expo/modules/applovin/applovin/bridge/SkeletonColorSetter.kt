package expo.modules.applovin.applovin.bridge

internal object SkeletonColorSetter :
    (NativeAdView, String?) -> Unit {
    /**
     * colorHex is not parsed or checked here; the view receives it raw, null included.
     */
    override fun invoke(view: NativeAdView, colorHex: String?) {
        view.skeletonColor = colorHex
    }
}
