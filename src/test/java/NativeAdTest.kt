/*
 * Exercises native ads two ways. One is the takeNativeAd and releaseNativeAd calls that hand a
 * record to JS. The other is the NativeAdView component mounted through host: it fetches from its
 * pool, binds asset views tagged by name and releases its handle on unmount. Both paths are
 * expected to leave graph.activeHandles empty once released.
 */
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import expo.modules.applovin.applovin.bridge.AppLovinSlotView
import expo.modules.applovin.applovin.bridge.NativeAdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeAdTest : ModuleTestBase() {
  @Test
  fun takeNativeAdReturnsTheRecordAndReleaseRefills() {
    launch()
    configure(FEED)
    // FEED sets no preload, so its pool is empty until ensurePreloaded runs, and this first take
    // gives null.
    assertNull(host.call("takeNativeAd", "feed", "list"))
    host.call("ensurePreloaded", "feed", 1, 2000)
    val record = ExpoHost.toJsonValue(host.call("takeNativeAd", "feed", "list")) as JSONObject
    assertEquals("Ad of native-unit", record.getString("headline"))
    assertEquals("Install", record.getString("callToAction"))
    assertEquals(1.78, record.getDouble("aspectRatio"), 0.0)
    host.takeEvents()
    host.call("releaseNativeAd", record.getString("responseId"), true)
    assertEquals(record.getString("responseId"), events("onAdDismissed").single().getString("id"))
    // Releasing emits onAdDismissed for the response id and drops the handle from activeHandles.
    assertTrue(graph.activeHandles.isEmpty())
    assertRejects("invalid_request", "takeNativeAd", "", null)
  }

  @Test
  fun nativeAdViewShowsSkeletonThenFetchesBindsReportsAndReleases() {
    launch()
    configure(FEED)
    // A view with no pool only paints its skeleton colour.
    val idle = host.mount("NativeAdView", JSONObject("""{"skeletonColor":"#112233"}"""), emptyList())
    assertEquals(Color.parseColor("#112233"), (idle.background as ColorDrawable).color)
    host.takeEvents()
    val view = host.mount("NativeAdView",
      JSONObject("""{"pool":"feed","instanceId":"card-1","placement":"home","skeletonColor":"#DDDDDD"}"""),
      listOf("title", "callToAction")) as NativeAdView
    // A child added at index 0 goes ahead of the asset views named in the mount list.
    host.definition.views["NativeAdView"]!!.addChild(view, TextView(activity).apply { tag = "icon" }, 0)
    assertEquals(listOf("icon", "title", "callToAction"), (0 until view.childCount).map { view.getChildAt(it).tag })
    host.idle(200)
    val bound = events("onAdBound").single()
    assertEquals("card-1", bound.getString("instanceId"))
    assertEquals("home", bound.getString("placement"))
    // Once the ad is bound, the skeleton background is replaced by transparent.
    assertEquals(Color.TRANSPARENT, (view.background as ColorDrawable).color)
    // "price" matches no child tag of this view, so the update is expected to reject.
    assertRejects("ERR_UNEXPECTED", "updateAssetViews", view.id, org.json.JSONArray(listOf("title", "price")))
    host.call("updateAssetViews", view.id, org.json.JSONArray(listOf("title", "callToAction")))
    view.findViewWithTag<android.view.View>("callToAction").performClick()
    host.idle(10)
    assertEquals(bound.getString("responseId"), events("onAdClicked").single().getString("id"))
    // Unmounting releases the bound ad, just as releaseNativeAd does.
    host.unmount(view)
    assertEquals(bound.getString("responseId"), events("onAdDismissed").single().getString("id"))
    assertTrue(graph.activeHandles.isEmpty())
  }

  @Test
  fun slotViewMountsWithCssProps() {
    launch()
    val slot = host.mount("AppLovinSlotView", JSONObject("""{"opacity":0.5}"""), emptyList())
    assertTrue(slot is AppLovinSlotView)
    assertEquals(0.5f, slot.alpha)
  }
}
