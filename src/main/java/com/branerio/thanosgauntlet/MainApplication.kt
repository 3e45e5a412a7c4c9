/*
 * Connects the app process to React Native through Expo. The React host is built lazily from the
 * autolinked package list. onCreate sets the New Architecture release level, loads React Native
 * and then tells Expo lifecycle listeners that the application was created. Configuration changes
 * are passed on to the same dispatcher.
 */
package com.branerio.thanosgauntlet

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access rather than in onCreate.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here.
            },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() gives "STABLE", which valueOf resolves; if no constant matched that
    // name, the catch falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Expo listeners run after the platform handler has applied the new configuration.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
