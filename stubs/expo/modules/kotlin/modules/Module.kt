// Stand-in for Expo's modules API (expo.modules.kotlin.modules), which cannot run here: the host
// program is not rebuilt. A module declares its name, events, lifecycle hooks, functions and views;
// the definition keeps them so that a host can look a function up by name, turn JSON arguments into
// the declared types and call it, mount the declared views and run the hooks.
package expo.modules.kotlin.modules

import android.os.Bundle
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.views.ViewDefinitionBuilder
import java.lang.reflect.Type
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

abstract class Module {
  /** Handed in by the host before any hook runs. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle?) = appContext.eventSink(name, body)

  /**
   * A member extension, so a lambda without parameters resolves to the builder's own
   * `Function(name) { }` first.
   */
  @OptIn(ExperimentalStdlibApi::class)
  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0) -> R) =
    define(name, listOf(typeOf<P0>().javaType)) { body(it[0] as P0) }
}

class FunctionDefinition(
  val name: String,
  val argTypes: List<Type>,
  private val body: suspend (Array<Any?>) -> Any?,
) {
  /**
   * Converts the JS arguments to the declared types (a missing one is null) and calls the body; an
   * error that is not coded reaches JS as ERR_UNEXPECTED.
   */
  suspend fun call(args: List<Any?>): Any? {
    // Expo also rejects too few arguments unless the missing ones are optional; here only too many
    // are refused.
    require(args.size <= argTypes.size) { "$name takes ${argTypes.size} arguments, got ${args.size}" }
    return try {
      body(Array(argTypes.size) { JsonArguments.convert(args.getOrNull(it), argTypes[it]) })
    } catch (e: CodedException) {
      throw e
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      throw CodedException("ERR_UNEXPECTED", e.message, e)
    }
  }
}

class ModuleDefinitionData(
  val name: String?,
  val events: List<String>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityEntersForeground: List<() -> Unit>,
  val functions: Map<String, FunctionDefinition>,
  val views: Map<String, ViewDefinitionBuilder<*>>,
)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@OptIn(ExperimentalStdlibApi::class)
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private val events = ArrayList<String>()
  private val onCreate = ArrayList<() -> Unit>()
  private val onDestroy = ArrayList<() -> Unit>()
  private val onForeground = ArrayList<() -> Unit>()
  val functions = LinkedHashMap<String, FunctionDefinition>()
  private val views = LinkedHashMap<String, ViewDefinitionBuilder<*>>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate += body }

  fun OnDestroy(body: () -> Unit) { onDestroy += body }

  fun OnActivityEntersForeground(body: () -> Unit) { onForeground += body }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun define(name: String, argTypes: List<Type>, body: suspend (Array<Any?>) -> Any?) {
    // Function and AsyncFunction share this map, so a later definition under the same name
    // replaces an earlier one; Expo runs a Function synchronously on the JS thread, but here every
    // body is called the same suspend way.
    functions[name] = FunctionDefinition(name, argTypes, body)
  }

  inline fun <reified R> AsyncFunction(name: String, noinline body: () -> R) =
    define(name, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) =
    define(name, listOf(typeOf<P0>().javaType)) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    define(name, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R> Function(name: String, noinline body: () -> R) =
    define(name, emptyList()) { body() }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views[viewClass.java.simpleName] = ViewDefinitionBuilder(viewClass).apply(body)
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, onForeground, functions, views)
}

@OptIn(ExperimentalStdlibApi::class)
@Suppress("FunctionName", "UNCHECKED_CAST")
class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String) {
  inline infix fun <reified R> Coroutine(noinline body: suspend () -> R) =
    builder.define(name, emptyList()) { body() }

  inline infix fun <reified R, reified P0> Coroutine(noinline body: suspend (P0) -> R) =
    builder.define(name, listOf(typeOf<P0>().javaType)) { body(it[0] as P0) }

  inline infix fun <reified R, reified P0, reified P1> Coroutine(noinline body: suspend (P0, P1) -> R) =
    builder.define(name, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType)) { body(it[0] as P0, it[1] as P1) }

  inline infix fun <reified R, reified P0, reified P1, reified P2> Coroutine(
    noinline body: suspend (P0, P1, P2) -> R,
  ) = builder.define(name, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType, typeOf<P2>().javaType)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }
}
