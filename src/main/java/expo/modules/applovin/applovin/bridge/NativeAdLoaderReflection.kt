/*
 * Calls two methods declared on MaxNativeAdLoader's runtime class, named by METHOD_BIND_NAME and
 * METHOD_RENDER_NAME, through reflection. verify looks both up once per process and only logs what
 * it found. invokeBind calls the first method with the clickable views, container and ad, then the
 * second with the ad. invokeRegister calls only the first. Found Method objects are cached in
 * volatile fields shared by both invoke paths, so whichever path runs first fills the cache for
 * the other. Every lookup or call failure leaves as IllegalStateException.
 */
package expo.modules.applovin.applovin.bridge

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Единственная точка reflective-вызовов скрытых методов AppLovin SDK
 * (`MaxNativeAdLoader.a(views, container, ad)` и `MaxNativeAdLoader.b(ad)`).
 *
 * Логика:
 * 1) при первом вызове кэширует `Method` через `getDeclaredMethod`, делает `setAccessible(true)`;
 * 2) на каждом вызове `invoke`, при `NoSuchMethodException` / любом исключении бросает
 *    понятный `IllegalStateException`.
 */
object NativeAdLoaderReflection {

  /**
   * The log tag used by verify's info and error lines.
   */
  private const val TAG = "ExpoAdmob.AppLovinReflection"
  // Имена обфусцированных методов SDK.
  const val METHOD_BIND_NAME = "a"
  const val METHOD_RENDER_NAME = "b"

  /**
   * Cached after the first successful lookup. Volatile so other threads see the stored, already
   * accessible Method; a racing first call only repeats the lookup.
   */
  @Volatile
  private var bindMethod: Method? = null

  /**
   * Only invokeBind fills or reads this field. invokeRegister never touches it.
   */
  @Volatile
  private var renderMethod: Method? = null

  // One-shot-флаг для verify().
  private val checked = AtomicBoolean(false)

  /**
   * Проверяет наличие методов через getDeclaredMethod без invoke — задача только
   * убедиться что обфусцированные методы на месте. Выполняется один раз.
   */
  fun verify(loader: MaxNativeAdLoader) {
    // Runs once per process, even when methods are missing: later calls return at once whatever
    // the loader class.
    if (!checked.compareAndSet(false, true)) return
    val cls = loader.javaClass
    val hasBind = try {
      cls.getDeclaredMethod(
        METHOD_BIND_NAME,
        List::class.java,
        ViewGroup::class.java,
        MaxAd::class.java,
      )
      true
    } catch (e: NoSuchMethodException) {
      false
    }
    val hasRender = try {
      cls.getDeclaredMethod(METHOD_RENDER_NAME, MaxAd::class.java)
      true
    } catch (e: NoSuchMethodException) {
      false
    }
    // verify never throws, it only logs. Missing methods surface later as IllegalStateException
    // from invokeBind/invokeRegister.
    if (hasBind && hasRender) {
      Log.i(TAG, "verify: methods .a/.b found, native ads OK")
    } else {
      // The log line lists each missing method and then the compatibility hint. For example, if
      // only the second method is missing, the line holds that one entry followed by the hint.
      val missing = buildString {
        if (!hasBind) append("MaxNativeAdLoader.a(List, ViewGroup, MaxAd) NOT FOUND; ")
        if (!hasRender) append("MaxNativeAdLoader.b(MaxAd) NOT FOUND; ")
        append("check SDK version compatibility (expected 13.x).")
      }
      Log.e(TAG, "verify: $missing")
    }
  }

  fun invokeBind(
    loader: MaxNativeAdLoader,
    clickableViews: List<View>,
    container: ViewGroup,
    ad: MaxAd,
  ) {
    // Both methods are looked up before either is invoked. If the second method is missing, the
    // first is not called either.
    try {
      // getDeclaredMethod looks only at the runtime class itself, not its superclasses.
      val bind = bindMethod ?: loader.javaClass
        .getDeclaredMethod(
          METHOD_BIND_NAME,
          List::class.java,
          ViewGroup::class.java,
          MaxAd::class.java,
        )
        .apply {
          // Made accessible before caching, so the cached Method never needs it set again.
          isAccessible = true
          // The cache holds one Method for all loaders. Once set, it is reused for later loaders
          // whatever their class, with no new lookup.
          bindMethod = this
        }

      val render = renderMethod ?: loader.javaClass
        .getDeclaredMethod(
          METHOD_RENDER_NAME,
          MaxAd::class.java,
        )
        .apply {
          isAccessible = true
          renderMethod = this
        }

      // a runs before b; if a throws, b is not called.
      bind.invoke(loader, clickableViews, container, ad)
      render.invoke(loader, ad)
    } catch (e: NoSuchMethodException) {
      // Caught before the generic branch so a missing method gets its own message. Errors thrown
      // inside the SDK arrive wrapped in InvocationTargetException, whose message is often null;
      // the original is in the cause chain.
      throw IllegalStateException(
        "AppLovin SDK API changed — MaxNativeAdLoader.a / .b not found. " +
          "Check SDK version compatibility.",
        e,
      )
    } catch (e: Exception) {
      // Any other failure, including an exception wrapped by invoke, becomes IllegalStateException
      // with the caught exception as its cause.
      throw IllegalStateException("AppLovin native ad loader invocation failed: ${e.message}", e)
    }
  }

  /**
   * Calls only a. It neither resolves nor caches b.
   */
  fun invokeRegister(
    loader: MaxNativeAdLoader,
    clickableViews: List<View>,
    container: ViewGroup,
    ad: MaxAd,
  ) {
    // Shares bindMethod with invokeBind, so whichever of the two runs first does the lookup.
    try {
      val bind = bindMethod ?: loader.javaClass
        .getDeclaredMethod(
          METHOD_BIND_NAME,
          List::class.java,
          ViewGroup::class.java,
          MaxAd::class.java,
        )
        .apply {
          isAccessible = true
          bindMethod = this
        }

      bind.invoke(loader, clickableViews, container, ad)
    } catch (e: NoSuchMethodException) {
      throw IllegalStateException(
        "AppLovin SDK API changed — MaxNativeAdLoader.a / .b not found. " +
          "Check SDK version compatibility.",
        e,
      )
    } catch (e: Exception) {
      throw IllegalStateException("AppLovin native ad loader invocation failed: ${e.message}", e)
    }
  }
}
