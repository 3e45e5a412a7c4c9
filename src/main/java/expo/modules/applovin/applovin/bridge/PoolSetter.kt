/*
 * Writes the pool name, null included, to the view's pool.
 */
package expo.modules.applovin.applovin.bridge

internal object PoolSetter :
    (NativeAdView, String?) -> Unit {
    override fun invoke(view: NativeAdView, poolName: String?) {
        view.pool = poolName
    }
}
