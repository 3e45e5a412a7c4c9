package expo.modules.applovin.applovin.bridge

import android.app.Activity
import expo.modules.kotlin.exception.CodedException

// ─── privacy-options presentation ─────────────────────────────────────────
//
// Shows the consent privacy-options form on the current Activity.
internal suspend fun AppLovinModule.showPrivacyOptions() {
    // Reports `app_not_foreground` here, whereas initializeAds reports `internal` for the same
    // missing Activity.
    val activity: Activity = appContext.currentActivity
        ?: throw CodedException("app_not_foreground", "no current Activity", null)
    val outcome = graph.consent.showPrivacyOptionsForm(activity)
    OutcomeSerializer.unwrap(outcome)
}
