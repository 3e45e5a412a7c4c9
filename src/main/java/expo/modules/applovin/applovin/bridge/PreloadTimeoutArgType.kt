/*
 * Returns the KType of Long?, so its isMarkedNullable flag is true.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PreloadTimeoutArgType : () -> KType {
    override fun invoke(): KType = typeOf<Long?>()
}
