/*
 * Builds leak-tracking messages for handles that are taken, released or missing, with pool,
 * response id, placement and active-handle count. Every message goes through d, whose body is
 * empty, so nothing is logged and the message lambdas are never evaluated.
 */
package expo.modules.applovin

import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId

/**
 * Маркер утечек с тегом `ExpoAdmob.Leak`.
 */
object LeakLog {
  private const val TAG = "ExpoAdmob.Leak"

  // Логирование отключено: message не вычисляется.
  fun d(message: () -> String) {
  }

  fun handleTaken(poolId: PoolId, responseId: ResponseId, placement: String?, activeHandles: Int) =
    d { "taken pool=${poolId.value} responseId=${responseId.value} placement=$placement active=$activeHandles" }

  /**
   * wasShown records whether the released handle had been displayed.
   */
  fun handleReleased(
    poolId: PoolId,
    responseId: ResponseId,
    placement: String?,
    wasShown: Boolean,
    activeHandles: Int,
  ) = d {
    "released pool=${poolId.value} responseId=${responseId.value} placement=$placement " +
      "wasShown=$wasShown active=$activeHandles"
  }

  /**
   * Covers a release for a response id that is not being tracked.
   */
  fun handleReleaseMissing(responseId: ResponseId, activeHandles: Int) =
    d { "release missing responseId=${responseId.value} active=$activeHandles" }
}
