// The host's part, played here for the start and the tests: what Expo and the app's JavaScript do
// with the module. It creates AppLovinModule as Expo would, calls its functions by name with JSON
// arguments, mounts its views and collects the events it sends, running the main looper meanwhile.
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import expo.modules.applovin.applovin.bridge.AppLovinModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Wraps one module instance bound to one Activity. Its lifecycle hooks run only when create,
 * enterForeground or destroy is called, and nothing here calls them on its own.
 */
class ExpoHost(val activity: Activity) {
  /**
   * Events are appended in arrival order, with the Bundle body already converted to JSON.
   * takeEvents drains this list, but direct readers see it without clearing it.
   */
  val events = ArrayList<Pair<String, JSONObject>>()
  /**
   * The module's activity provider reads this property on every access, so setting it to null
   * makes the module see no current Activity.
   */
  var currentActivity: Activity? = activity
  val module = AppLovinModule().apply {
    appContext = AppContext(activity.application, { currentActivity }) { name, body -> events += name to toJson(body) }
  }
  /**
   * The definition is read once. Its function, view and lifecycle tables are then looked up by
   * name below.
   */
  val definition = module.definition()

  fun create() = definition.onCreate.forEach { it() }

  fun enterForeground() = definition.onActivityEntersForeground.forEach { it() }

  fun destroy() = definition.onDestroy.forEach { it() }

  /** Calls a module function as JS would; a rejection is thrown as its CodedException. */
  @OptIn(ExperimentalCoroutinesApi::class)
  fun call(name: String, vararg args: Any?): Any? {
    val function = definition.functions[name]
      ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "no function '$name' in ${definition.name}", null)
    // Dispatchers.Main.immediate starts the function at once on this thread. If it suspends, the
    // loop below keeps the looper turning until the deferred completes. There is no timeout.
    val result = CoroutineScope(Dispatchers.Main.immediate).async { function.call(args.toList()) }
    while (!result.isCompleted) idle(1)
    // The failure, such as a CodedException rejection, is rethrown as it is, not wrapped.
    result.getCompletionExceptionOrNull()?.let { throw it }
    return result.getCompleted()
  }

  /** Lets the main looper run for [ms] of simulated time, the module's threads for as long. */
  fun idle(ms: Long) = repeat(ms.toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    Thread.sleep(1)
  }

  /** Creates a declared view with its props and tagged children, laid out in the content root. */
  fun mount(viewName: String, props: JSONObject, childTags: List<String>): View {
    val viewDefinition = requireNotNull(definition.views[viewName]) { "no view '$viewName'" }
    val view = viewDefinition.createView(activity, module.appContext)
    view.id = View.generateViewId()
    // Props are applied in the JSON object's key order before the view is attached.
    props.keys().forEach { viewDefinition.setProp(view, it, props.get(it)) }
    childTags.forEachIndexed { index, tag ->
      viewDefinition.addChild(view, TextView(activity).apply { this.tag = tag; text = tag }, index)
    }
    // This expects the content root's first child to be a ViewGroup. The view gets full width and
    // a height of 300 px.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 300))
    // Lets attach and layout callbacks run before the view is returned.
    idle(50)
    return view
  }

  /** Runs OnViewDestroys and removes the view. */
  fun unmount(view: View) {
    // The view definition is found by the view's class simple name, so the declared view name must
    // equal that class name.
    definition.views[view.javaClass.simpleName]!!.destroy(view)
    idle(10)
  }

  /**
   * Copies the list and then clears it, so each call returns only the events received since the
   * previous call.
   */
  fun takeEvents(): List<Pair<String, JSONObject>> = ArrayList(events).also { events.clear() }

  companion object {
    /**
     * Starts ProcessLifecycleOwner as the app's startup provider does on a device (Robolectric
     * creates no providers), so the process goes to the foreground with its first started activity.
     */
    fun startProcessLifecycle(app: Application) {
      // Calls the lifecycle library's internal init method by its JVM name through reflection,
      // with a null receiver.
      ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    }

    fun toJson(bundle: Bundle?): JSONObject = JSONObject().apply {
      // Keys are sorted so the output order is stable. Nested bundles become nested objects, and
      // null values become JSONObject.NULL.
      bundle?.keySet()?.sorted()?.forEach { key ->
        @Suppress("DEPRECATION") val value = bundle.get(key)
        put(key, if (value is Bundle) toJson(value) else value ?: JSONObject.NULL)
      }
    }

    /** A result as JS receives it: records and maps become objects. */
    fun toJsonValue(value: Any?): Any? = when (value) {
      // Unit, the result of a function with no return value, maps to JSON null, as null does.
      null, Unit -> JSONObject.NULL
      is Record -> JSONObject().apply {
        // Only fields annotated with Field are exported, under their Kotlin field names, and their
        // values are converted recursively.
        value.javaClass.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }.forEach {
          it.isAccessible = true
          put(it.name, toJsonValue(it.get(value)))
        }
      }
      is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJsonValue(v)) } }
      is List<*> -> JSONArray(value.map { toJsonValue(it) })
      else -> value
    }
  }
}
