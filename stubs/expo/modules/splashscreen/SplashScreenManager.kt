// Stand-in for Expo's splash screen (expo.modules.splashscreen), which cannot run here: the host
// program is not rebuilt. It records the activity the splash screen is registered on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Registering only keeps a weak reference to the activity and shows no splash screen, unlike Expo,
 * which installs one on that activity.
 */
object SplashScreenManager {
  @Volatile
  var registeredActivity: WeakReference<Activity>? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = WeakReference(activity)
  }
}
