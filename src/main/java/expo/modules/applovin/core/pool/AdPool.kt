/*
 * Contract for a pool of preloaded ads: take hands out a handle or null, returnAlive gives one
 * back, others react to lifecycle, network and eviction signals.
 */
package expo.modules.applovin.core.pool

import expo.modules.applovin.core.ads.AdHandle
import expo.modules.applovin.core.types.ResponseId
import kotlinx.coroutines.flow.StateFlow

interface AdPool<H : AdHandle> {

  fun take(): H?

  fun returnAlive(handle: H)

  suspend fun ensurePreloaded(count: Int, timeoutMs: Long?)

  fun evictAndRefill(responseId: ResponseId)

  fun refill()

  fun onBackground()

  fun onForeground()

  fun fetchOnDemand()

  fun onNetworkOnline()

  fun destroy()

  val isReady: StateFlow<Boolean>
}
