/*
 * Invoking this object returns the reflected KType of NativeAdView, built by typeOf.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object NativeAdViewType : () -> KType {
    override fun invoke(): KType = typeOf<NativeAdView>()
}
