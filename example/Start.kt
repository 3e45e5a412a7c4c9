// The start: Robolectric launches the app from its manifest, then plays Expo's and JavaScript's part
// from a file of calls (-Dcalls=FILE, default example/calls.txt), printing each result and event.
import android.content.res.Configuration
import android.view.View
import com.branerio.thanosgauntlet.MainActivity
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.applovin.AppLovinEarlyInit
import expo.modules.applovin.AppLovinGraphHolder
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    println("application ${app.javaClass.name}, release level ${DefaultNewArchitectureEntryPoint.releaseLevel}, " +
      "React Native loaded ${ReactNativeApplicationEntryPoint.isLoaded}")
    // Must run before the activity is built, so the process lifecycle sees the activity's first
    // start.
    ExpoHost.startProcessLifecycle(app)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    // instance is a private field of the holder, read through reflection. A non-null value means
    // the graph was already built during activity setup.
    val graphBuilt = AppLovinGraphHolder.javaClass.getDeclaredField("instance").apply { isAccessible = true }.get(null) != null
    println("main activity ${activity.javaClass.name}, main component '${activity.reactActivityDelegate.mainComponentName}', " +
      "AppLovin graph built by early init: $graphBuilt (started at uptime ${AppLovinEarlyInit.startedAtUptimeMs} ms)")

    val host = ExpoHost(activity)
    // Runs create and then enterForeground. The 100 ms idle lets startup events arrive so they
    // print before the first call.
    host.create()
    host.enterForeground()
    host.idle(100)
    printEvents(host)
    val mounted = ArrayList<View>()
    // `$name` in a line stands for the value of that key in the latest result that had it.
    val vars = HashMap<String, Any?>()
    // Reads the file given by -Dcalls if that property is set.
    val calls = File(System.getProperty("calls") ?: "example/calls.txt").readLines()
    for (raw in calls.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      // Each $name is replaced by the value's JSON form. Wrapping the value in a one-item array
      // and stripping the brackets keeps strings quoted. For example, with adViewTag set to 5,
      // $adViewTag becomes 5, a string x becomes "x", and an unset name becomes null.
      val line = Regex("\\$(\\w+)").replace(raw) { JSONArray(listOf(vars[it.groupValues[1]])).toString().removeSurrounding("[", "]") }
      println("> $line")
      // The first word picks the command. The rest, which may be empty, is that command's argument
      // text.
      val command = line.substringBefore(' ')
      val rest = line.substringAfter(' ', "").trim()
      try {
        val result: Any? = when (command) {
          "idle" -> host.idle(rest.toLong()).let { null }
          "back" -> { activity.onBackPressed(); host.idle(10); "finished=${activity.isFinishing}" }
          "configuration" -> app.onConfigurationChanged(Configuration(app.resources.configuration)).let { "sent" }
          "destroy" -> host.destroy().let { "module destroyed" }
          "delegate" -> DelegateExample.run().let { null }
          "mount" -> {
            val name = rest.substringBefore(' ')
            // A mount line is the view name, then a flat props object cut at its first closing
            // brace, then an optional JSON array of child tags. Because of that cut, props cannot
            // contain nested objects.
            val props = JSONObject(rest.substringAfter(' ').substringBefore('}') + "}")
            val tags = rest.substringAfter('}').trim().ifEmpty { "[]" }.let { JSONArray(it) }
            mounted += host.mount(name, props, List(tags.length()) { tags.getString(it) })
            // adViewTag is the view's generated id, so later lines can pass it back as $adViewTag.
            mapOf("mounted" to mounted.size, "adViewTag" to mounted.last().id)
          }
          "unmount" -> host.unmount(mounted[rest.toInt() - 1]).let { "unmounted #$rest" }
          "click" -> mounted[rest.substringBefore(' ').toInt() - 1]
            .findViewWithTag<View>(rest.substringAfter(' ')).performClick().let { host.idle(10); "clicked" }
          else -> {
            // Any other first word is taken as a module function name, and the rest must be a JSON
            // array of its arguments.
            val args = if (rest.isEmpty()) JSONArray() else JSONArray(rest)
            host.call(command, *Array(args.length()) { args.get(it) })
          }
        }
        printEvents(host)
        val json = ExpoHost.toJsonValue(result)
        (json as? JSONObject)?.keys()?.forEach { vars[it] = json.get(it) }
        println("-> $json")
      } catch (e: CodedException) {
        printEvents(host)
        println("!! ${e.code}: ${e.message}")
      }
    }
  }

  private fun printEvents(host: ExpoHost) =
    host.takeEvents().forEach { (name, payload) -> println("event $name $payload") }
}
