/*
 * Contract every loaded ad exposes: response and pool identifiers, the instant it loaded, and
 * destroy().
 */
package expo.modules.applovin.core.ads

import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import kotlin.time.Instant

interface AdHandle {
  val responseId: ResponseId
  val loadedAt: Instant

  val poolId: PoolId

  fun destroy()
}
