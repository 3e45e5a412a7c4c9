/*
 * Closed set of three ad formats, so when expressions over it are exhaustive.
 */
package expo.modules.applovin.core.types

sealed interface AdType {
  data object Interstitial : AdType

  data object Rewarded : AdType

  data object Native : AdType
}
