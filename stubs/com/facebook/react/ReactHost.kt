// Stand-in for React Native's application entry points (com.facebook.react), which cannot run
// here: the host program is not rebuilt. Only the members the app shell calls.
package com.facebook.react

import android.content.Context

interface ReactPackage

interface ReactHost {
  val packages: List<ReactPackage>
}

interface ReactApplication {
  val reactHost: ReactHost
}

/** The autolinked packages; nothing is autolinked in this build. */
class PackageList(context: Context) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  @Volatile
  var isLoaded: Boolean = false
    private set

  fun loadReactNative(context: Context) {
    // Only sets the flag; unlike React Native, no native library is loaded.
    isLoaded = true
  }
}
