/*
 * Result of one multi-ad request; failedCount is requested minus loaded, e.g. 5 requested and 3
 * loaded gives 2.
 */
package expo.modules.applovin.core.types

import expo.modules.applovin.core.ads.AdHandle

data class AdOutcomeBatch<H : AdHandle>(
    val loaded: List<H>,
    val requested: Int,
    val outcome: FetchOutcome,
    val primaryError: AdError.Load?,
    val durationMs: Long,
) {

  val failedCount: Int
    get() = requested - loaded.size
}
