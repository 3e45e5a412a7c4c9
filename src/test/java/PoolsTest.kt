/*
 * Drives the pool lifecycle through module calls. configurePools builds, replaces and validates
 * pools; loadAd and ensurePreloaded fetch ads; setPoolTarget and resetPoolTarget change how many
 * ads a pool keeps. Expectations come from the events host drains, and from the bus replay cache
 * where graph.destroy is called directly.
 */
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.PoolDestroyReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PoolsTest : ModuleTestBase() {
  @Test
  fun configurePoolsBuildsAndReplacesPoolsWithOneDestroyEachAndShutdownOnce() {
    launch()
    configure(INTER, FEED)
    assertEquals(mapOf("inter" to "interstitial", "feed" to "native"),
      events("onPoolCreated").associate { it.getString("pool") to it.getString("type") })
    // Reconfiguring with only REWARD destroys both earlier pools, each exactly once with reason
    // reconfigure.
    configure(REWARD)
    val sent = host.takeEvents()
    assertEquals(listOf("feed", "inter"), sent.filter { it.first == "onPoolDestroyed" }.map { it.second.getString("pool") }.sorted())
    assertTrue(sent.filter { it.first == "onPoolDestroyed" }.all { it.second.getString("reason") == "reconfigure" })
    val bus = graph.bus
    // Only the last PoolDestroyed is read, because the reconfigure events stay in the replay
    // cache; destroying the graph shuts down the reward pool with reason SHUTDOWN.
    graph.destroy()
    val destroyed = bus.events.replayCache.filterIsInstance<AdEvent.PoolDestroyed>().takeLast(1)
    assertEquals(listOf(PoolDestroyReason.SHUTDOWN), destroyed.map { it.reason })
  }

  @Test
  fun badPoolRejectsAndKeepsThePools() {
    launch()
    configure(INTER)
    host.takeEvents()
    // An unsupported type or a missing adUnitId rejects the whole call, so the old pool stays and
    // no destroy event is emitted.
    assertRejects("ERR_UNEXPECTED", "configurePools", org.json.JSONObject("""{"pools":[{"id":"x","type":"banner","adUnitId":"u"}]}"""))
    assertRejects("ERR_UNEXPECTED", "configurePools", org.json.JSONObject("""{"pools":[{"id":"x","type":"native"}]}"""))
    assertEquals(setOf("inter"), graph.pools.keys.map { it.value }.toSet())
    assertTrue(names().none { it == "onPoolDestroyed" })
  }

  @Test
  fun loadAdFetchesOnDemandSkipsBeforeConfigAndRejectsUnknownPool() {
    launch()
    host.takeEvents()
    // Before any configuration, loadAd is expected to do nothing and emit no event.
    host.call("loadAd", "feed")
    host.idle(100)
    assertTrue(names().isEmpty())
    configure(FEED)
    assertRejects("unknown_pool", "loadAd", "missing")
    host.takeEvents()
    host.call("loadAd", "feed")
    host.idle(100)
    assertEquals("full_fill", events("onPoolFetched").single().getString("outcome"))
    assertEquals(true, host.call("isReady", "feed"))
  }

  @Test
  fun ensurePreloadedLoadsUpToCountAndChecksLimits() {
    launch()
    configure(INTER, FEED)
    host.takeEvents()
    host.call("ensurePreloaded", "feed", 2, 3000)
    host.idle(50)
    val sent = host.takeEvents()
    assertEquals(2, sent.single { it.first == "onPoolPrefetch" }.second.getInt("requested_count"))
    assertEquals(2, sent.count { it.first == "onPoolFetched" })
    // Asking INTER for 2 or FEED for 6 exceeds the limits, while a count of 0 is an invalid
    // request.
    assertRejects("ensure_preload_limit", "ensurePreloaded", "inter", 2, 1000)
    assertRejects("ensure_preload_limit", "ensurePreloaded", "feed", 6, 1000)
    assertRejects("invalid_request", "ensurePreloaded", "feed", 0, 1000)
  }

  @Test
  fun setPoolTargetCoercesToTheTypeRangeAndResetRestoresPreload() {
    launch()
    configure(INTER, FEED)
    host.takeEvents()
    // Feed's target of 9 is coerced to 5 and five fetches follow; later inter's -1 becomes 0, and
    // reset restores its preload of 1.
    host.call("setPoolTarget", "feed", 9)
    host.idle(100)
    val sent = host.takeEvents()
    assertEquals(5, sent.first { it.first == "onPoolChanged" && it.second.getString("reason") == "target_changed" }.second.getInt("target"))
    assertEquals(5, sent.count { it.first == "onPoolFetched" })
    host.call("setPoolTarget", "inter", -1)
    host.idle(50)
    host.call("resetPoolTarget", "inter")
    host.idle(50)
    assertEquals(listOf(0, 1), events("onPoolChanged").filter { it.getString("reason") == "target_changed" }.map { it.getInt("target") })
    // Blank pool ids are invalid, including a lone space.
    assertRejects("invalid_request", "setPoolTarget", " ", 1)
    assertRejects("invalid_request", "resetPoolTarget", "")
  }
}
