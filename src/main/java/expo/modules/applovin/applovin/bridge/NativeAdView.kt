package expo.modules.applovin.applovin.bridge

/**
 * Matching ignores case, so "CallToAction" maps to CALL_TO_ACTION; "headline" and "attribution"
 * are aliases; any other name throws.
 */
fun parseNativeAssetType(raw: String): NativeAssetType = when (raw.lowercase()) {
    "headline", "title"                 -> NativeAssetType.TITLE
    "body"                              -> NativeAssetType.BODY
    "advertiser"                        -> NativeAssetType.ADVERTISER
    "icon"                              -> NativeAssetType.ICON
    "media"                             -> NativeAssetType.MEDIA
    "calltoaction"                      -> NativeAssetType.CALL_TO_ACTION
    "starrating"                        -> NativeAssetType.STAR_RATING
    "attribution", "overlay"            -> NativeAssetType.OVERLAY
    else -> throw IllegalArgumentException("Неизвестный тип ассета: '$raw'")
}
