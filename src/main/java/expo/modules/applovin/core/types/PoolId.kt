/*
 * Wraps a pool identifier, and construction throws IllegalArgumentException when the value is
 * blank, including whitespace only.
 */
package expo.modules.applovin.core.types

@JvmInline
value class PoolId(val value: String) {
    init {
        require(value.isNotBlank()) { "PoolId must not be blank" }
    }
}
