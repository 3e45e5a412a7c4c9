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
    val handle = value.responseId
    val pool = value.pool
    // Handles still in activeHandles are in use and are left alone.
    if (graph.activeHandles.containsKey(handle)) return
    // Impressions for a pool not in _pools are dropped.
    val p = graph._pools[pool] ?: return
    Log.i(
      "ExpoAdmob",
      "lateImpression: handle=${handle.value} not in activeHandles, evicting from pool $pool",
    )
    // The pool is refilled because this response id can no longer be shown.
    p.evictAndRefill(handle)
  }
}
