/*
 * Keeps one AppLovinGraph per process. It is built lazily under double-checked locking, and reset
 * destroys it so the next caller builds a fresh one.
 */
package expo.modules.applovin

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Синглтон AppLovinGraph приложения. Создаётся лениво один раз при первом
 * обращении.
 *
 * [reset] сносит граф целиком.
 */
object AppLovinGraphHolder {

  @Volatile
  private var instance: AppLovinGraph? = null

  internal fun getOrBuild(app: Application): AppLovinGraph {
    // Fast path without the lock; @Volatile makes a graph published by another thread visible
    // here.
    instance?.let { return it }
    synchronized(this) {
      // The second check stops two racing callers from each building a graph.
      instance?.let { return it }
      // SupervisorJob keeps one failed child from cancelling its siblings.
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
      val built = AppLovinGraph.build(app, scope, mainScope)
      instance = built
      return built
    }
  }

  fun reset() {
    synchronized(this) {
      instance?.destroy()
      instance = null
    }
  }
}
