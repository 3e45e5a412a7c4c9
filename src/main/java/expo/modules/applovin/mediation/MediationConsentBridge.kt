/*
 * Passes consent and do-not-sell choices to the AppLovin SDK, and a test-mode flag to Meta's
 * AdSettings, entirely by reflection, so the module runs whether or not those SDKs are linked.
 * Each call loads a class by name, looks up a static method and invokes it with a null receiver.
 * Errors are logged rather than thrown, and a missing class is skipped without logging.
 */
package expo.modules.applovin.mediation

import android.content.Context
import android.util.Log

internal object MediationConsentBridge {

    private const val TAG = "MediationConsentBridge"

    /**
     * Forwards consent to the AppLovin SDK through reflection, so nothing
     * fails when the SDK is not linked.
     */
    fun forwardConsent(
        context: Context,
        hasConsent: Boolean,
        doNotSell: Boolean,
    ) {
        forwardToAppLovin(context, hasConsent, doNotSell)
    }

    fun enableMetaTestMode(enabled: Boolean) {
        runCatching {
            val cls = Class.forName("com.facebook.ads.AdSettings")
            val m = cls.getMethod("setTestMode", Boolean::class.javaPrimitiveType)
            m.invoke(null, enabled)
            Log.d(TAG, "Meta setTestMode($enabled) — ok")
        }.onFailure { e ->
            if (e !is ClassNotFoundException) {
                Log.w(TAG, "Meta setTestMode failed: ${e.message}")
            }
        }
    }

    private fun forwardToAppLovin(context: Context, hasConsent: Boolean, doNotSell: Boolean) {
        // The outer catch only sees failures of the class lookup, since both inner blocks absorb
        // their own errors.
        runCatching {
            val cls = Class.forName("com.applovin.sdk.AppLovinPrivacySettings")
            // Each setter has its own runCatching, so if setHasUserConsent is missing or throws,
            // setDoNotSell is still attempted.
            runCatching {
                val m = cls.getMethod(
                    "setHasUserConsent",
                    Boolean::class.javaPrimitiveType,
                    Context::class.java,
                )
                m.invoke(null, hasConsent, context)
                Log.d(TAG, "AppLovin setHasUserConsent($hasConsent) — ok")
            }.onFailure {
                Log.w(TAG, "AppLovin setHasUserConsent failed: ${it.message}")
            }
            runCatching {
                val m = cls.getMethod(
                    "setDoNotSell",
                    Boolean::class.javaPrimitiveType,
                    Context::class.java,
                )
                m.invoke(null, doNotSell, context)
                Log.d(TAG, "AppLovin setDoNotSell($doNotSell) — ok")
            }.onFailure {
                Log.w(TAG, "AppLovin setDoNotSell failed: ${it.message}")
            }
        }.onFailure { e ->
            if (e !is ClassNotFoundException) {
                Log.w(TAG, "AppLovin consent bridge unexpected error: ${e.message}")
            }
        }
    }
}
