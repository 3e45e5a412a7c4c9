/*
 * Adds a suspending show() returning an AdOutcome; markShowStart and placement default to no-ops,
 * so placement reads null unless overridden.
 */
package expo.modules.applovin.core.ads

import android.app.Activity
import expo.modules.applovin.core.types.AdOutcome

interface FullScreenAdHandle : AdHandle {

  fun markShowStart(timestampMs: Long) {}

  var placement: String?
    get() = null
    set(value) {}

  suspend fun show(activity: Activity): AdOutcome<ShowOutcome>
}
