/*
 * Plain numeric tuning constants; SIMPLE_POOL_TTL_MS (3,600,000 ms) and EXPIRATION_TTL are both
 * one hour, expressed in different units.
 */
package expo.modules.applovin.core

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

const val SIMPLE_POOL_BASE_DELAY_MS = 10_000L
const val SIMPLE_POOL_MAX_RETRIES = 10
const val SIMPLE_POOL_MULTIPLIER = 2.0
const val SIMPLE_POOL_JITTER_RATIO = 0.2
const val SIMPLE_POOL_TTL_MS = 3_600_000L
const val SIMPLE_POOL_MAX_DELAY_MS = 300_000L

val EXPIRATION_TTL: Duration = 1.toDuration(DurationUnit.HOURS)
