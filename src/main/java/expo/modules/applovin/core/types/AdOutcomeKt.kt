@file:JvmName("AdOutcomeKt")

package expo.modules.applovin.core.types

/**
 * Err passes through unchanged, since AdOutcome<Nothing> fits any R.
 */
inline fun <T, R> AdOutcome<T>.map(transform: (T) -> R): AdOutcome<R> =
    when (this) {
      is AdOutcome.Ok -> AdOutcome.Ok(transform(value))
      is AdOutcome.Err -> this
    }

/**
 * Runs block only on Err and returns this same instance for chaining.
 */
inline fun <T> AdOutcome<T>.onErr(block: (AdError) -> Unit): AdOutcome<T> =
    also { if (this is AdOutcome.Err) block(error) }
