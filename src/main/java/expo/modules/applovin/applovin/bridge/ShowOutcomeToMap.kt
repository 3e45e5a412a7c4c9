/*
 * Converts a show outcome into a plain map keyed by earned.
 */
package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.ads.ShowOutcome

internal object ShowOutcomeToMap : (ShowOutcome) -> Map<String, Any> {
    override fun invoke(outcome: ShowOutcome) = when (outcome) {
        is ShowOutcome.Rewarded -> mapOf("earned" to true, "type" to outcome.type, "amount" to outcome.amount)
        // Dismissal yields only earned=false; type and amount keys are absent.
        ShowOutcome.Dismissed -> mapOf("earned" to false)
    }
}
