package expo.modules.applovin

import kotlinx.coroutines.flow.FlowCollector

/** Переключает все `AdPool` в foreground/background по полученному флагу. */
internal class ForegroundCollector(
  private val graph: AppLovinGraph,
) : FlowCollector<Boolean> {

  override suspend fun emit(value: Boolean) {
    // Only pools present now are switched. A pool added later does not get this value.
    graph._pools.values.forEach { pool ->
      if (value) pool.onForeground() else pool.onBackground()
    }
  }
}
