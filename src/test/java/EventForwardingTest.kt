/*
 * Tests what the module sends. A module created after the first one is destroyed gets the init
 * timing and one onPoolCreated per configured pool replayed, but no consent info. A destroyed
 * module sends nothing at all.
 */
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventForwardingTest : ModuleTestBase() {
  @Test
  fun newModuleGetsTimingAndPoolsReplayedButNoConsentInfo() {
    launch()
    configure(INTER, FEED)
    assertTrue(names().none { it == "onConsentInfo" })
    host.destroy()
    val second = ExpoHost(activity)
    second.create()
    host.idle(20)
    val replayed = second.takeEvents().map { it.first }
    assertEquals("onInitTiming", replayed.first())
    assertEquals(2, replayed.count { it == "onPoolCreated" })
    assertTrue(replayed.none { it == "onConsentInfo" })
  }

  @Test
  fun nothingIsSentAfterOnDestroy() {
    launch()
    configure(FEED)
    host.destroy()
    host.takeEvents()
    host.call("loadAd", "feed")
    host.idle(100)
    assertTrue(host.events.isEmpty())
  }
}
