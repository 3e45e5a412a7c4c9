/*
 * Shared harness for the module tests. launch builds MainActivity and an ExpoHost around it,
 * configure sends pool JSON through configurePools, and the event helpers drain the events host
 * has queued. Tests must call launch before any other helper, because controller, activity and
 * host are lateinit.
 */
import com.applovin.sdk.AppLovinSdk
import com.branerio.thanosgauntlet.MainActivity
import com.google.android.ump.UserMessagingPlatform
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.applovin.AppLovinGraph
import expo.modules.applovin.AppLovinGraphHolder
import expo.modules.kotlin.exception.CodedException
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Launches the app and its module as the start does; resets the process-wide state after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleTestBase {
  lateinit var controller: ActivityController<MainActivity>
  lateinit var activity: MainActivity
  lateinit var host: ExpoHost

  val app get() = RuntimeEnvironment.getApplication()
  /**
   * Built on first access from the application, so every test that touches graph shares the one
   * instance that resetProcessState clears.
   */
  internal val graph: AppLovinGraph get() = AppLovinGraphHolder.getOrBuild(app)

  fun launch(create: Boolean = true): ExpoHost {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    activity = controller.get()
    host = ExpoHost(activity)
    // With create false the module is not created, which lets a test change fakes or
    // host.currentActivity first and then call host.create itself.
    if (create) {
      host.create()
      host.enterForeground()
      host.idle(300)
    }
    return host
  }

  fun configure(vararg pools: String): Any? {
    // The pool literals are joined into one array, e.g. configure(INTER, FEED) sends
    // {"pools":[INTER,FEED]}.
    val result = host.call("configurePools", JSONObject("{\"pools\":[${pools.joinToString(",")}]}"))
    host.idle(100)
    return result
  }

  /**
   * Both helpers take the pending events and so clear them, so a second call sees only events that
   * arrived after the first.
   */
  fun names() = host.takeEvents().map { it.first }

  fun events(name: String) = host.takeEvents().filter { it.first == name }.map { it.second }

  fun assertRejects(code: String, function: String, vararg args: Any?) {
    try {
      host.call(function, *args)
      fail("$function should reject with $code")
    } catch (e: CodedException) {
      assertEquals(code, e.code)
    }
  }

  /** Runs a suspending call on the main thread while the main looper keeps running. */
  @OptIn(ExperimentalCoroutinesApi::class)
  fun <T> await(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main.immediate).async { block() }
    // Polls because the block may suspend on work posted to the main looper, and that work only
    // runs when the looper is idled here.
    while (!result.isCompleted) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
      Thread.sleep(1)
    }
    return result.getCompleted()
  }

  @After
  fun resetProcessState() {
    // The graph holder and the fakes live for the whole process, so each is cleared to keep one
    // test's pools or failure flags out of the next.
    AppLovinGraphHolder.reset()
    AppLovinSdk.initError = null
    UserMessagingPlatform.requestFailure = null
    UserMessagingPlatform.formClosedWithoutChoice = false
    ApplicationLifecycleDispatcher.listeners.clear()
  }

  companion object {
    const val INTER = """{"id":"inter","type":"interstitial","adUnitId":"inter-unit","preload":1}"""
    const val REWARD = """{"id":"reward","type":"rewarded","adUnitId":"reward-unit","preload":1}"""
    const val FEED = """{"id":"feed","type":"native","adUnitId":"native-unit"}"""
  }
}
