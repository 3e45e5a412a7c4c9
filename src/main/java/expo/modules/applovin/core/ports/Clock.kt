/*
 * Time source declared as a fun interface, so a lambda can implement it.
 */
package expo.modules.applovin.core.ports

import kotlin.time.Instant

fun interface Clock {
  fun now(): Instant
}
