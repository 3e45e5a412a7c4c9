/*
 * Wraps an app identifier string and throws IllegalArgumentException on construction when the
 * value is blank.
 */
package expo.modules.applovin.core.types

@JvmInline
value class AppId(val value: String) {
    init {
        require(value.isNotBlank()) { "AppId must not be blank" }
    }
}
