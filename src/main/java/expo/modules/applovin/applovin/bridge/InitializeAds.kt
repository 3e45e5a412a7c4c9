package expo.modules.applovin.applovin.bridge

import android.app.Activity
import expo.modules.kotlin.exception.CodedException

// ─── `initializeAds` bridge fn ────────────────────────────────────────────
internal suspend fun AppLovinModule.initializeAds() {
    // Initialization needs a foreground Activity; without one the call
    // fails with an `internal` coded error.
    val activity: Activity = appContext.currentActivity
        ?: throw CodedException(
            "internal",
            "no current Activity — cannot initialize from background",
            null,
        )
    val outcome = graph.initialize(activity)
    // The unwrapped value is discarded, so JS sees only completion or an exception.
    OutcomeSerializer.unwrap(outcome)
}
