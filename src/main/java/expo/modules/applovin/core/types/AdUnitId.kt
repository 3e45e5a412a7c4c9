/*
 * Inline wrapper for the id string; a blank value throws IllegalArgumentException at construction.
 */
package expo.modules.applovin.core.types

@JvmInline
value class AdUnitId(val value: String) {
  init {
    require(value.isNotBlank()) { "AdUnitId must not be blank" }
  }
}
