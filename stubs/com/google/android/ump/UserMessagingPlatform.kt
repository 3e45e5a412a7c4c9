// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump), which is not
// served on Maven Central and cannot run here: a consent service that is not rebuilt. Its answers
// follow the debug geography the request sets: EEA requires consent and offers a form that obtains
// it (then privacy options are required); any other geography, or none, requires no consent.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentDebugSettings private constructor(val debugGeography: Int) {
  class Builder(context: Context) {
    private var debugGeography = 0

    fun setDebugGeography(geography: Int) = apply { debugGeography = geography }

    /** Test devices make no difference to this stand-in. */
    fun addTestDeviceHashedId(id: String) = this

    fun build() = ConsentDebugSettings(debugGeography)
  }
}

class ConsentRequestParameters private constructor(val debugSettings: ConsentDebugSettings?) {
  class Builder {
    private var debugSettings: ConsentDebugSettings? = null

    /** The age tag makes no difference to this stand-in. */
    fun setTagForUnderAgeOfConsent(underAge: Boolean) = this

    fun setConsentDebugSettings(settings: ConsentDebugSettings) = apply { debugSettings = settings }

    fun build() = ConsentRequestParameters(debugSettings)
  }
}

class ConsentInformation internal constructor(internal val context: Context) {
  enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

  fun interface OnConsentInfoUpdateSuccessListener {
    fun onConsentInfoUpdateSuccess()
  }

  fun interface OnConsentInfoUpdateFailureListener {
    fun onConsentInfoUpdateFailure(error: FormError)
  }

  @Volatile
  var consentStatus: Int = UNKNOWN
    internal set

  @Volatile
  var isConsentFormAvailable: Boolean = false
    private set

  @Volatile
  var privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN
    internal set

  fun canRequestAds(): Boolean = consentStatus == NOT_REQUIRED || consentStatus == OBTAINED

  fun requestConsentInfoUpdate(
    activity: Activity,
    params: ConsentRequestParameters,
    success: OnConsentInfoUpdateSuccessListener,
    failure: OnConsentInfoUpdateFailureListener,
  ) {
    Handler(Looper.getMainLooper()).post {
      UserMessagingPlatform.requestFailure?.let { return@post failure.onConsentInfoUpdateFailure(it) }
      // The UMP SDK asks its servers and honours a debug geography only on test devices; here the
      // geography alone decides, and a repeated EEA update keeps consent that is already OBTAINED.
      val eea = params.debugSettings?.debugGeography == DEBUG_GEOGRAPHY_EEA
      if (!eea) {
        consentStatus = NOT_REQUIRED
        privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED
      } else if (consentStatus != OBTAINED) {
        consentStatus = REQUIRED
      }
      isConsentFormAvailable = eea
      success.onConsentInfoUpdateSuccess()
    }
  }

  fun reset() {
    consentStatus = UNKNOWN
    isConsentFormAvailable = false
    privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN
  }

  companion object {
    const val UNKNOWN = 0
    const val NOT_REQUIRED = 1
    const val REQUIRED = 2
    const val OBTAINED = 3
    private const val DEBUG_GEOGRAPHY_EEA = 1
  }
}

object UserMessagingPlatform {
  fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
  }

  /** Set only by a test's own call: makes every consent info update fail, as when offline. */
  @Volatile
  var requestFailure: FormError? = null

  /** Set only by a test's own call: the user closes the consent form without making a choice. */
  @Volatile
  var formClosedWithoutChoice = false

  private var information: ConsentInformation? = null

  @Synchronized
  fun getConsentInformation(context: Context): ConsentInformation {
    val app = context.applicationContext
    information?.takeIf { it.context === app }?.let { return it }
    return ConsentInformation(app).also { information = it }
  }

  /** Shows the consent form when consent is required; the user's choice obtains consent. */
  fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
    val info = getConsentInformation(activity)
    Handler(Looper.getMainLooper()).post {
      // No form is drawn: when consent is REQUIRED, the user is taken to agree at once unless
      // formClosedWithoutChoice is set, and the listener gets null either way, as after a form
      // dismissed without error.
      if (info.consentStatus == ConsentInformation.REQUIRED && !formClosedWithoutChoice) {
        info.consentStatus = ConsentInformation.OBTAINED
        info.privacyOptionsRequirementStatus = ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
      }
      listener.onConsentFormDismissed(null)
    }
  }

  /** Shows the privacy options form; an error when none is required. */
  fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
    val info = getConsentInformation(activity)
    Handler(Looper.getMainLooper()).post {
      val required = info.privacyOptionsRequirementStatus ==
        ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
      listener.onConsentFormDismissed(if (required) null else FormError(3, "privacy options form is not required"))
    }
  }
}
