/*
 * Checks the app shell on Robolectric. It covers the order of application start and the release
 * level, what launching the main activity wires up, back-press handling on either side of Android
 * R, and forwarding of configuration changes to Expo. Listeners are added to the shared
 * ApplicationLifecycleDispatcher list, and app comes from ModuleTestBase.
 */
import android.app.Application
import android.content.res.Configuration
import android.os.Build
import com.branerio.thanosgauntlet.MainActivity
import com.branerio.thanosgauntlet.MainApplication
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.applovin.AppLovinEarlyInit
import expo.modules.applovin.AppLovinGraphHolder
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers

class AppShellTest : ModuleTestBase() {
  @Test
  fun appStartSetsReleaseLevelLoadsReactNativeThenNotifiesExpo() {
    val application = app as MainApplication
    var notified: Application? = null
    // The listener asserts that React Native is already loaded when Expo is notified, which checks
    // the order of steps inside onCreate.
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onCreate(application: Application) {
        assertTrue(ReactNativeApplicationEntryPoint.isLoaded)
        notified = application
      }
    }
    // The level is set to CANARY first, so the later STABLE check shows that onCreate itself sets
    // the level.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.CANARY
    application.onCreate()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(application, notified)
    // Two reads returning the same object show that reactHost is kept rather than rebuilt on each
    // access.
    assertSame(application.reactHost, application.reactHost)
  }

  @Test
  fun mainScreenLaunchRegistersSplashWrapsDelegateAndStartsEarlyInit() {
    // The holder's instance field is private, so it is read through reflection.
    val holder = AppLovinGraphHolder.javaClass.getDeclaredField("instance").apply { isAccessible = true }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertSame(activity, SplashScreenManager.registeredActivity?.get())
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(delegate.delegate is DefaultReactActivityDelegate)
    assertEquals("main", delegate.mainComponentName)
    assertNotNull(AppLovinEarlyInit.startedAtEpochMs)
    assertNotNull("early init builds the graph from the shipped config", holder.get(AppLovinGraphHolder))
  }

  @Test
  fun backOnSAndAboveUsesTheDefaultHandling() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnRAndBelowMovesTheRootTaskBackWithoutFinishing() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // SDK_INT is static and shared with every later test. It is set to R only for this back press
    // and set to 35 again in finally, even if the call throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    // At R and below, the back press must leave the activity running, so isFinishing stays false.
    assertFalse(activity.isFinishing)
  }

  @Test
  fun configurationChangeReachesExpo() {
    var received: Configuration? = null
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) { received = newConfig }
    }
    // A copy with a changed fontScale shows the listener got the forwarded object, not just the
    // current configuration.
    val config = Configuration(app.resources.configuration).apply { fontScale = 1.5f }
    app.onConfigurationChanged(config)
    assertEquals(1.5f, received!!.fontScale)
  }
}
