/*
 * How a full-screen show ended: dismissed, or rewarded with type and amount.
 */
package expo.modules.applovin.core.ads

sealed interface ShowOutcome {

  data object Dismissed : ShowOutcome

  data class Rewarded(
      val type: String,
      val amount: Int,
  ) : ShowOutcome
}
