/*
 * Wraps a response identifier, and blank or whitespace-only values throw IllegalArgumentException
 * when constructed.
 */
package expo.modules.applovin.core.types

@JvmInline
value class ResponseId(val value: String) {
    init {
        require(value.isNotBlank()) { "ResponseId must not be blank" }
    }
}
