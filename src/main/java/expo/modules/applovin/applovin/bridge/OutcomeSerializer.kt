/*
 * Converts an AdOutcome to a plain result: Ok passes its value through transform, Err is thrown as
 * AdCodedException carrying its error.
 */
package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.types.AdOutcome

object OutcomeSerializer {
    @Throws(AdCodedException::class)
    fun <T, R> unwrap(outcome: AdOutcome<T>, transform: (T) -> R): R = when (outcome) {
        is AdOutcome.Ok  -> transform(outcome.value)
        is AdOutcome.Err -> throw AdCodedException(outcome.error)
    }

    /**
     * Identity transform, returning the Ok value unchanged.
     */
    @Throws(AdCodedException::class)
    fun <T> unwrap(outcome: AdOutcome<T>): T = unwrap(outcome) { it }
}
