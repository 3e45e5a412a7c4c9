/*
 * Assigns the placement, null included, unchanged to the view's placement.
 */
package expo.modules.applovin.applovin.bridge

internal object PlacementSetter :
    (NativeAdView, String?) -> Unit {
    override fun invoke(view: NativeAdView, placement: String?) {
        view.placement = placement
    }
}
