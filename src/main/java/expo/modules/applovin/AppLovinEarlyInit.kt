package expo.modules.applovin

import android.app.Application
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.launch

/**
 * Ранний старт AppLovin SDK, инициируемый из `MainActivity.onCreate`.
 *
 * [start]:
 *  1. получает `AppLovinGraph` через `AppLovinGraphHolder.getOrBuild`,
 *  2. асинхронно запускает `graph.bootstrapPlayServicesAndMobileAds(...)` на `mainScope`,
 *  3. дальше всё идёт параллельно с остальным boot'ом приложения.
 */
object AppLovinEarlyInit {
  @Volatile
  var startedAtUptimeMs: Long? = null
    private set

  @Volatile
  var startedAtEpochMs: Long? = null
    private set

  fun start(app: Application) {
    // Both timestamps are recorded even if building the graph fails below. Uptime is for durations
    // and epoch is wall-clock time.
    startedAtUptimeMs = SystemClock.uptimeMillis()
    startedAtEpochMs = System.currentTimeMillis()

    val graph =
      try {
        AppLovinGraphHolder.getOrBuild(app)
      } catch (t: Throwable) {
        Log.w("ExpoAdmob", "early_init: AppLovinGraphHolder.getOrBuild failed", t)
        return
      }

    // bootstrap запускается на `mainScope` (Dispatchers.Main.immediate),
    // а не на scope с Dispatchers.Default.
    graph.mainScope.launch {
      // Catching here keeps a bootstrap failure from reaching the scope's exception handling.
      try {
        graph.bootstrapPlayServicesAndMobileAds(app)
      } catch (t: Throwable) {
        Log.w("ExpoAdmob", "early_init: bootstrapPlayServicesAndMobileAds threw", t)
      }
    }
  }
}
