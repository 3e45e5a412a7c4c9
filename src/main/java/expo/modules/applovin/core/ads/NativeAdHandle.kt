/*
 * Native ad contract: binds assets to views and reports impressions; placement defaults to null.
 */
package expo.modules.applovin.core.ads

interface NativeAdHandle : AdHandle {

  fun bindTo(binding: NativeAssetBinding)

  val hadImpression: Boolean

  var placement: String?
    get() = null
    set(value) {}
}
