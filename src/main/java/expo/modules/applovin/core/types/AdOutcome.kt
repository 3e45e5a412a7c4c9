package expo.modules.applovin.core.types

sealed interface AdOutcome<out T> {
  data class Ok<out T>(val value: T) : AdOutcome<T>

  /**
   * Typed as AdOutcome<Nothing>, so one Err fits an AdOutcome of any T.
   */
  data class Err(val error: AdError) : AdOutcome<Nothing>
}
