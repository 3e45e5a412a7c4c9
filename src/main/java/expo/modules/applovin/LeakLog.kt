package expo.modules.applovin

/**
 * Маркер утечек с тегом `ExpoAdmob.Leak`.
 */
object LeakLog {
  private const val TAG = "ExpoAdmob.Leak"

  // Логирование отключено: message не вычисляется.
  fun d(message: () -> String) {
  }
}
