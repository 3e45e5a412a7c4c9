/*
 * Suspends until the SDK init callback completes `done` or the SDK itself reports isInitialized,
 * checking both on every poll.
 */
package expo.modules.applovin

import android.util.Log
import com.applovin.sdk.AppLovinSdk
import expo.modules.applovin.core.types.AdOutcome
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * Ждёт, пока завершится `done` или SDK сообщит `isInitialized`
 * (опрос каждые 150 мс).
 */
internal suspend fun awaitSdkOutcome(
  done: CompletableDeferred<AdOutcome<Unit>>,
  sdk: AppLovinSdk,
): AdOutcome<Unit> {
  while (!done.isCompleted && !sdk.isInitialized) {
    delay(AppLovinGraph.SDK_INIT_POLL_INTERVAL_MS)
  }
  // The SDK is ready but our callback has not fired yet, so the result is Ok without waiting for
  // it.
  if (!done.isCompleted) {
    Log.i(
      "ExpoAdmob",
      "doInitApplovinSdk: SDK.isInitialized=true до нашего callback'а — продолжаем (параллельный init официального модуля)",
    )
    return AdOutcome.Ok(Unit)
  }
  // `done` is complete here, so await returns its outcome at once, even if that outcome is a
  // failure.
  return done.await()
}
