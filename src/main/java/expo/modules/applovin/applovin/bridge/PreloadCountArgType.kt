/*
 * Invoking this object returns the reflected KType for a non-null Int.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PreloadCountArgType : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}
