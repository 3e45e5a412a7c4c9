/*
 * Ok/Err result type; Err is AdOutcome<Nothing>, so with covariant T it fits any AdOutcome.
 */
package expo.modules.applovin.core.types

sealed interface AdOutcome<out T> {
  data class Ok<out T>(val value: T) : AdOutcome<T>

  data class Err(val error: AdError) : AdOutcome<Nothing>
}

/**
 * transform runs only on Ok; Err passes through unchanged.
 */
inline fun <T, R> AdOutcome<T>.map(transform: (T) -> R): AdOutcome<R> =
    when (this) {
      is AdOutcome.Ok -> AdOutcome.Ok(transform(value))
      is AdOutcome.Err -> this
    }

inline fun <T> AdOutcome<T>.onErr(block: (AdError) -> Unit): AdOutcome<T> =
    also { if (this is AdOutcome.Err) block(error) }
