package expo.modules.applovin.core.ads

import android.app.Activity
import expo.modules.applovin.core.types.AdOutcome

interface FullScreenAdHandle : AdHandle {

  /**
   * Default is a no-op; only implementations that override it record the show start.
   */
  fun markShowStart(timestampMs: Long) {}

  fun setPlacement(placement: String) {}

  suspend fun show(activity: Activity): AdOutcome<ShowOutcome>
}
