/*
 * Assigns the instance id, null included, straight to the view.
 */
package expo.modules.applovin.applovin.bridge

internal object InstanceIdSetter :
    (NativeAdView, String?) -> Unit {
    override fun invoke(view: NativeAdView, instanceId: String?) {
        view.instanceId = instanceId
    }
}
