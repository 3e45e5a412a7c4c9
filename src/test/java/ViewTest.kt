/*
 * Tests three bridge pieces on their own. ViewportDetector gives debounced enter and exit
 * callbacks on a real view attached to the activity. OnDemandFetchController stops retrying at its
 * limit when no handle can be taken. NativeAdLoaderReflection fails with an error when the loader
 * lacks the methods it binds through.
 */
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import expo.modules.applovin.applovin.bridge.OnDemandFetchController
import expo.modules.applovin.applovin.bridge.NativeAdLoaderReflection
import expo.modules.applovin.applovin.bridge.ViewportDetector
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.FetchOutcome
import expo.modules.applovin.core.types.FetchReason
import expo.modules.applovin.core.types.PoolId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewTest : ModuleTestBase() {
  @Test
  fun viewportExitIsDebouncedAndABriefHideIsIgnored() {
    launch(create = false)
    val view = View(activity)
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
      .addView(view, FrameLayout.LayoutParams(100, 100))
    host.idle(20)
    val calls = ArrayList<String>()
    // Enter fires at once, while exit waits 300 ms, so a hide undone within 100 ms is expected to
    // fire nothing.
    val detector = ViewportDetector(view, enterDebounceMs = 0, exitDebounceMs = 300, onEnter = { calls += "enter" }, onExit = { calls += "exit" })
    detector.recheck()
    view.visibility = View.INVISIBLE
    detector.recheck()
    host.idle(100)
    view.visibility = View.VISIBLE
    detector.recheck()
    host.idle(400)
    assertEquals(listOf("enter"), calls)
    view.visibility = View.INVISIBLE
    detector.recheck()
    // Two rechecks while hidden still yield a single exit after the wait.
    detector.recheck()
    host.idle(400)
    assertEquals(listOf("enter", "exit"), calls)
    assertFalse(detector.isVisible())
  }

  @Test
  fun onDemandFetchRetriesWhenNoHandleUpToTheAttemptLimit() {
    launch()
    val ghost = PoolId("ghost")
    // The last lambda throws, so no attempt ever gets a handle; each PoolFetched on ghost is
    // expected to start another attempt, up to three.
    val controller = OnDemandFetchController(graph, { true }, { false }, { _, _ -> error("no handle is ready") })
    controller.start(ghost)
    repeat(3) {
      host.idle(20)
      assertTrue("attempt ${it + 1} waits for a fetch", controller.isActive)
      graph.bus.emit(AdEvent.PoolFetched(ghost, FetchReason.AUTO_REFILL, 1, 1, 1, 0, 0, FetchOutcome.FULL_FILL, null, 0))
      host.idle(20)
    }
    assertFalse("the fourth attempt is refused", controller.isActive)
  }

  @Test
  fun bindingOnALoaderWithoutTheMethodsFailsWithAClearError() {
    launch(create = false)
    listOf("bindMethod", "renderMethod").forEach {
      // Nulling both reflected-method fields sends invokeBind down its not-found path.
      NativeAdLoaderReflection::class.java.getDeclaredField(it).apply { isAccessible = true }.set(NativeAdLoaderReflection, null)
    }
    val bare = object : MaxNativeAdLoader("unit", activity) {}
    val error = assertThrows(IllegalStateException::class.java) {
      NativeAdLoaderReflection.invokeBind(bare, emptyList(), FrameLayout(activity), MaxAd("unit", null))
    }
    assertTrue(error.message!!.contains("MaxNativeAdLoader.a / .b not found"))
  }
}
