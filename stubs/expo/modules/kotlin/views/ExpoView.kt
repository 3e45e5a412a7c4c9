// Stand-in for Expo's views (expo.modules.kotlin.views), which cannot run here: the host program is
// not rebuilt. The base class of a module's views and the builder of a declared view: its props,
// child operations and destroy hook, kept so that a host can create, update and destroy it.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.JsonArguments
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)

class PropDefinition(val type: Type, val setter: (View, Any?) -> Unit)

class ViewGroupDefinitionBuilder<T : View> {
  var addChildView: ((T, View, Int) -> Unit)? = null
  var getChildCount: ((T) -> Int)? = null
  var getChildViewAt: ((T, Int) -> View?)? = null
  var removeChildViewAt: ((T, Int) -> Unit)? = null
  var removeChildView: ((T, View) -> Unit)? = null

  fun AddChildView(body: (T, View, Int) -> Unit) { addChildView = body }

  fun GetChildCount(body: (T) -> Int) { getChildCount = body }

  fun GetChildViewAt(body: (T, Int) -> View?) { getChildViewAt = body }

  fun RemoveChildViewAt(body: (T, Int) -> Unit) { removeChildViewAt = body }

  fun RemoveChildView(body: (T, View) -> Unit) { removeChildView = body }
}

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  val props = LinkedHashMap<String, PropDefinition>()
  var viewGroup: ViewGroupDefinitionBuilder<T>? = null
  var onViewDestroys: ((T) -> Unit)? = null

  @OptIn(ExperimentalStdlibApi::class)
  inline fun <reified V : View, reified P> Prop(name: String, noinline body: (V, P) -> Unit) {
    props[name] = PropDefinition(typeOf<P>().javaType) { view, value -> body(view as V, value as P) }
  }

  fun ViewGroup(body: ViewGroupDefinitionBuilder<T>.() -> Unit) {
    viewGroup = ViewGroupDefinitionBuilder<T>().apply(body)
  }

  fun OnViewDestroys(body: (T) -> Unit) { onViewDestroys = body }

  /** Creates the view with its (Context, AppContext) constructor, as the host mounts it. */
  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  /** Applies a prop given as a JSON value; an undeclared prop is ignored. */
  fun setProp(view: View, name: String, value: Any?) {
    val prop = props[name] ?: return
    prop.setter(view, JsonArguments.convert(value, prop.type))
  }

  @Suppress("UNCHECKED_CAST")
  fun addChild(parent: View, child: View, index: Int) {
    viewGroup?.addChildView?.invoke(parent as T, child, index)
  }

  @Suppress("UNCHECKED_CAST")
  fun destroy(view: View) {
    onViewDestroys?.invoke(view as T)
    (view.parent as? ViewGroup)?.removeView(view)
  }
}
