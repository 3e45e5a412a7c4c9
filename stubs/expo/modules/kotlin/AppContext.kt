// Stand-in for Expo's modules runtime (expo.modules.kotlin), which cannot run here: the host program
// is not rebuilt. The context a host hands to a module: the app, the current activity, and where the
// module's events go.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle

class AppContext(
  val reactContext: Context?,
  private val activityProvider: () -> Activity?,
  val eventSink: (name: String, body: Bundle?) -> Unit,
) {
  val currentActivity: Activity? get() = activityProvider()
}
