/*
 * Invoking this object returns the reflected KType of AppLovinSlotView, built by typeOf.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AppLovinSlotViewType : () -> KType {
    override fun invoke(): KType = typeOf<AppLovinSlotView>()
}
