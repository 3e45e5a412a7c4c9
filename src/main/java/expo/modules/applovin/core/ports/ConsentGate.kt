/*
 * Consent contract: initialize and showPrivacyOptionsForm need an Activity and return AdOutcome,
 * while canRequestAds and isPrivacyOptionsRequired publish current state.
 */
package expo.modules.applovin.core.ports

import android.app.Activity
import expo.modules.applovin.core.types.AdOutcome
import kotlinx.coroutines.flow.StateFlow

interface ConsentGate {

  val isPrivacyOptionsRequired: StateFlow<Boolean>

  val canRequestAds: StateFlow<Boolean>

  suspend fun initialize(activity: Activity): AdOutcome<Unit>

  suspend fun showPrivacyOptionsForm(activity: Activity): AdOutcome<Unit>

  fun onConsentInfoReset()
}
