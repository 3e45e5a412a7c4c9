package expo.modules.applovin.applovin.bridge

internal object SkeletonColorSetter :
    (view: NativeAdView, colorHex: String?) -> Unit {
    /**
     * colorHex is not parsed or checked here; setSkeletonColor receives it raw, null included.
     */
    override fun invoke(view: NativeAdView, colorHex: String?) {
        view.setSkeletonColor(colorHex)
    }
}
