/*
 * Asset kinds a native ad view can register, one per slot.
 */
package expo.modules.applovin.applovin.bridge

enum class NativeAssetType {
    TITLE,
    BODY,
    ADVERTISER,
    ICON,
    MEDIA,
    CALL_TO_ACTION,
    STAR_RATING,
    OVERLAY,
}
