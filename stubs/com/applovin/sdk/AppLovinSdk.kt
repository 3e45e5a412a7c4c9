// Stand-in for the AppLovin MAX SDK core (com.applovin.sdk), which cannot run here: an ad service
// that is not rebuilt. Only the members the project calls; initialization completes on the main
// thread after a post, as the caller expects.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor(private val context: Context) {
  fun interface SdkInitializationListener {
    fun onSdkInitialized(configuration: AppLovinSdkInitializationConfiguration)
  }

  @Volatile
  var isInitialized: Boolean = false
    private set

  val settings = AppLovinSdkSettings()

  val cmpService = AppLovinCmpService()

  /**
   * The SDK contacts its servers before calling back; here no network is used, and the listener
   * gets the very configuration passed in, after a main-looper post.
   */
  fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
    initError?.let { throw IllegalStateException(it) }
    Handler(Looper.getMainLooper()).post {
      isInitialized = true
      listener.onSdkInitialized(configuration)
    }
  }

  /** Opens the mediation debugger over the current app: recorded, as there is no UI to show. */
  fun showMediationDebugger() {
    mediationDebuggerShown++
  }

  companion object {
    private var instance: AppLovinSdk? = null

    /** Set only by a test's own call: makes `initialize` fail, as a device without network would. */
    @JvmStatic
    var initError: String? = null

    @JvmStatic
    var mediationDebuggerShown: Int = 0
      private set

    /** One instance per application: a new application (a new test) gets a fresh SDK. */
    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): AppLovinSdk {
      val app = context.applicationContext
      instance?.takeIf { it.context === app }?.let { return it }
      mediationDebuggerShown = 0
      return AppLovinSdk(app).also { instance = it }
    }
  }
}

class AppLovinSdkSettings {
  var isVerboseLoggingEnabled: Boolean = false
    private set

  fun setVerboseLogging(enabled: Boolean) {
    isVerboseLoggingEnabled = enabled
  }
}

class AppLovinCmpService {
  /** A consent platform is supported when Google's UMP classes are present. */
  fun hasSupportedCmp(): Boolean =
    runCatching { Class.forName("com.google.android.ump.UserMessagingPlatform") }.isSuccess
}

class AppLovinSdkInitializationConfiguration private constructor(
  val sdkKey: String,
  val mediationProvider: String?,
  val testDeviceAdvertisingIds: List<String>,
) {
  class Builder internal constructor(private val sdkKey: String) {
    private var mediationProvider: String? = null
    private var testDeviceAdvertisingIds: List<String> = emptyList()

    fun setMediationProvider(provider: String) = apply { mediationProvider = provider }

    fun setTestDeviceAdvertisingIds(ids: List<String>) = apply { testDeviceAdvertisingIds = ids }

    fun build() = AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider, testDeviceAdvertisingIds)
  }

  companion object {
    @JvmStatic
    fun builder(sdkKey: String, context: Context) = Builder(sdkKey)
  }
}

object AppLovinPrivacySettings {
  @Volatile
  var hasUserConsent: Boolean? = null
    private set

  @Volatile
  var isDoNotSell: Boolean? = null
    private set

  @JvmStatic
  fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
    this.hasUserConsent = hasUserConsent
  }

  @JvmStatic
  fun setDoNotSell(doNotSell: Boolean, context: Context) {
    isDoNotSell = doNotSell
  }
}
