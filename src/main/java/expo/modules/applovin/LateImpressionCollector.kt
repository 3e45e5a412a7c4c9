package expo.modules.applovin

import android.util.Log
import expo.modules.applovin.core.types.AdEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Слушает `Impression` события для хэндлов, которых уже нет в
 * `activeHandles`: эвиктит этот response id из пула и заливает пул заново.
 */
internal class LateImpressionCollector(
  private val graph: AppLovinGraph,
) : FlowCollector<AdEvent> {

  override suspend fun emit(value: AdEvent) {
    if (value !is AdEvent.Impression) return
    val responseId = value.responseId
    val poolId = value.pool
    // Handles still in activeHandles are in use and are left alone.
    if (graph.activeHandles.containsKey(responseId)) return
    // Impressions for a pool not in _pools are dropped.
    val pool = graph._pools[poolId] ?: return
    Log.i(
      "ExpoAdmob",
      "lateImpression: handle=${responseId.value} not in activeHandles, evicting from pool $poolId",
    )
    // The pool is refilled because this response id can no longer be shown.
    pool.evictAndRefill(responseId)
  }
}
