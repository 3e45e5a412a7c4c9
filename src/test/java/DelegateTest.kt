/*
 * Checks that the delegate routes props and commands by name. It captures standard output while
 * PrintingViewManager prints each routed call, then compares the non-empty lines.
 */
import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.viewmanagers.AppLovinMAXNativeAdViewManagerDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DelegateTest {
  @Test
  fun routesPropsAndCommandsByName() {
    val out = java.io.ByteArrayOutputStream()
    val original = System.out
    // System.out is swapped for a buffer and restored in finally, so a failing call still leaves
    // the real output in place.
    System.setOut(java.io.PrintStream(out, true))
    val view = View(RuntimeEnvironment.getApplication())
    try {
      val delegate = AppLovinMAXNativeAdViewManagerDelegate(PrintingViewManager())
      delegate.setProperty(view, "adUnitId", "unit-1")
      delegate.setProperty(view, "extraParameters", ReadableArray(listOf("a")))
      delegate.setProperty(view, "placement", null)
      delegate.setProperty(view, "opacity", 0.25)
      delegate.setProperty(view, "unknownProp", 1)
      delegate.receiveCommand(view, "updateAssetView", ReadableArray(listOf(3.0, "title")))
      delegate.receiveCommand(view, "destroyAd", ReadableArray(emptyList()))
      delegate.receiveCommand(view, "unknownCommand", ReadableArray(emptyList()))
    } finally {
      System.setOut(original)
    }
    // Unknown prop and command names produce no line, and a null placement reaches the manager as
    // null.
    assertEquals(
      listOf("  adUnitId unit-1", "  extraParameters 1", "  placement null", "  opacity 0.25",
        "  updateAssetView 3.0 title", "  destroyAd"),
      out.toString().lines().filter { it.isNotEmpty() })
  }
}
