/*
 * Invoking this object returns the reflected KType for a non-null String.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object BridgeStringArgType : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
