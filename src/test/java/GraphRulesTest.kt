/*
 * Checks graph rules of the ad module under Robolectric; each test launches the app through
 * ModuleTestBase, then drives it by host calls or by reaching into graph. FakeNative records
 * whether it was destroyed. RecordingPool hands out a fixed queue and logs evictions and lifecycle
 * calls into calls, so a test can check a planted pool afterwards. Pools are planted in
 * graph._pools after launch, so the launched graph is the one that sees them. The consent tests
 * build UmpConsentGate alone over a fresh EventBus and read that bus's replay cache.
 */
import expo.modules.applovin.applovin.consent.UmpConsentGate
import expo.modules.applovin.applovin.config.PrivacyConfig
import expo.modules.applovin.applovin.config.TestingConfig
import expo.modules.applovin.core.ads.AdHandle
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.ads.NativeAssetBinding
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdPool
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdOutcome
import expo.modules.applovin.core.types.ConsentStatus
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GraphRulesTest : ModuleTestBase() {
  private class FakeNative(id: String, override val loadedAt: Instant, override val hadImpression: Boolean) : NativeAdHandle {
    override val responseId = ResponseId(id)
    /**
     * Pool "late" matches the pool that the late-impression test registers, so an impression for
     * this handle is routed there.
     */
    override val poolId = PoolId("late")
    var destroyed = false
    override fun bindTo(binding: NativeAssetBinding) {}
    override fun destroy() { destroyed = true }
  }

  private class RecordingPool(val queue: ArrayDeque<AdHandle> = ArrayDeque()) : AdPool<AdHandle> {
    val calls = ArrayList<String>()
    /**
     * Pops the queue head, and gives null once the queue is empty.
     */
    override fun take(): AdHandle? = queue.removeFirstOrNull()
    override fun returnAlive(handle: AdHandle) {}
    override suspend fun ensurePreloaded(count: Int, timeoutMs: Long?) {}
    override fun evictAndRefill(responseId: ResponseId) { calls += "evict ${responseId.value}" }
    override fun refill() {}
    override fun onBackground() { calls += "background" }
    override fun onForeground() { calls += "foreground" }
    override fun fetchOnDemand() {}
    override fun onNetworkOnline() {}
    override fun destroy() {}
    override val isReady = MutableStateFlow(false)
  }

  @Test
  fun requestedIsEmittedOnlyWhenTheOutcomeChanges() {
    launch()
    configure(FEED)
    host.takeEvents()
    host.call("takeNativeAd", "feed", null)
    host.call("takeNativeAd", "feed", null)
    host.call("ensurePreloaded", "feed", 2, 2000)
    host.call("takeNativeAd", "feed", null)
    host.call("takeNativeAd", "feed", null)
    host.idle(10)
    // Four takes give three onAdRequested events: the two takes on an empty pool share one outcome
    // with id null, and each take after preloading two carries its own id.
    val ids = events("onAdRequested").map { it.opt("id") }
    assertEquals(3, ids.size)
    assertEquals(org.json.JSONObject.NULL, ids[0])
    assertTrue(ids[1] != ids[2])
  }

  @Test
  fun takeNativeSkipsExpiredAndAlreadyShownHandles() {
    launch()
    configure(FEED)
    val now = kotlin.time.Clock.System.now()
    val expired = FakeNative("expired", Instant.fromEpochMilliseconds(0), false)
    val shown = FakeNative("shown", now, true)
    // The expired and shown handles sit ahead of the fresh one, so takeNative must discard and
    // destroy both before it returns the fresh one.
    graph._pools[PoolId("q")] = RecordingPool(ArrayDeque(listOf(expired, shown, FakeNative("fresh", now, false))))
    assertEquals("fresh", graph.takeNative(PoolId("q"), "home")!!.responseId.value)
    assertTrue(expired.destroyed && shown.destroyed)
  }

  @Test
  fun lateImpressionGoesToItsPoolUnlessTheHandleIsInUse() {
    launch()
    val pool = RecordingPool()
    graph._pools[PoolId("late")] = pool
    graph.activeHandles[ResponseId("live")] = FakeNative("live", Instant.fromEpochMilliseconds(0), true)
    // Handle "live" is in activeHandles, so its impression must not evict; only "gone" is expected
    // to reach evictAndRefill.
    graph.bus.emit(AdEvent.Impression(PoolId("late"), ResponseId("live")))
    graph.bus.emit(AdEvent.Impression(PoolId("late"), ResponseId("gone")))
    host.idle(50)
    assertEquals(listOf("evict gone"), pool.calls)
  }

  @Test
  fun poolsPauseWhenTheProcessGoesToTheBackground() {
    ExpoHost.startProcessLifecycle(app)
    launch()
    val pool = RecordingPool()
    graph._pools[PoolId("bg")] = pool
    // Stopping the only activity and idling a second is expected to pause the pools; starting the
    // activity again resumes them.
    controller.pause().stop()
    host.idle(1_000)
    controller.start()
    host.idle(200)
    assertEquals(listOf("background", "foreground"), pool.calls)
  }

  @Test
  fun consentGateBypassesAfterThreeFailedAttempts() {
    launch(create = false)
    val bus = EventBus()
    // Every consent request fails, so initialize is expected to give up after three attempts and
    // bypass, still resolving Ok with ads allowed.
    UserMessagingPlatform.requestFailure = FormError(2, "offline")
    val gate = UmpConsentGate(app, PrivacyConfig(null, null, null, null), TestingConfig(emptyList()), bus)
    assertEquals(AdOutcome.Ok(Unit), await { gate.initialize(activity) })
    assertTrue(gate.canRequestAds.value)
    val info = bus.events.replayCache.filterIsInstance<AdEvent.ConsentInfo>().single()
    assertEquals(3, info.attempts)
    assertTrue(info.bypass)
    assertEquals("internal", info.errorCode)
  }

  @Test
  fun consentOutsideEeaIsNotRequiredAndOffersNoPrivacyOptions() {
    launch(create = false)
    val bus = EventBus()
    val gate = UmpConsentGate(app, PrivacyConfig(null, null, null, null), TestingConfig(emptyList()), bus)
    // With no failure set, consent is expected to be not required, privacy options absent, and
    // showing the options form to give Err.
    await { gate.initialize(activity) }
    assertTrue(gate.canRequestAds.value)
    assertFalse(gate.isPrivacyOptionsRequired.value)
    assertEquals(ConsentStatus.NotRequired, gate.resolvedConsentStatus)
    assertTrue(await { gate.showPrivacyOptionsForm(activity) } is AdOutcome.Err)
  }
}
