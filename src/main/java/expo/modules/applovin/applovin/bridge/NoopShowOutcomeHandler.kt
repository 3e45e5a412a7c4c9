/*
 * Accepts any show outcome and discards it, returning Unit.
 */
package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.ads.ShowOutcome

internal object NoopShowOutcomeHandler : (ShowOutcome) -> Unit {
    override fun invoke(outcome: ShowOutcome) = Unit
}
