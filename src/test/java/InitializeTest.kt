/*
 * Checks the module's init state through host calls. Status starts pending, passes through consent
 * and waiting_pools, and reaches ready only once pools are configured. The failure and
 * missing-activity cases depend on process-wide fake flags, which ModuleTestBase resets after each
 * test.
 */
import com.applovin.sdk.AppLovinSdk
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InitializeTest : ModuleTestBase() {
  @Test
  fun initializeRunsConsentThenSdkAndWaitsForPools() {
    launch(create = false)
    assertEquals("pending", host.call("getInitStatus"))
    host.create()
    host.call("initialize")
    val sent = host.takeEvents()
    // initialize itself reports only consent, then waiting_pools; ready comes later, once
    // configurePools has built the pools.
    assertEquals(listOf("consent", "waiting_pools"), sent.filter { it.first == "onInitStateChanged" }.map { it.second.getString("status") })
    assertEquals("success", sent.single { it.first == "onInitTiming" }.second.getString("status"))
    assertTrue(AppLovinSdk.getInstance(app).isInitialized)
    assertEquals("waiting_pools", host.call("getInitStatus"))
    configure(FEED)
    assertEquals("ready", host.call("getInitStatus"))
  }

  @Test
  fun consentGivenOnALaterForegroundBuildsThePools() {
    // The consent form closes without a choice, so configuring INTER is expected to build no pool
    // until consent is given on a later foreground.
    UserMessagingPlatform.formClosedWithoutChoice = true
    launch()
    configure(INTER)
    assertFalse("onPoolCreated" in names())
    UserMessagingPlatform.formClosedWithoutChoice = false
    host.enterForeground()
    host.idle(300)
    assertEquals("inter", events("onPoolCreated").single().getString("pool"))
    assertEquals("ready", host.call("getInitStatus"))
  }

  @Test
  fun failedSdkInitIsCachedAndReportedAsCodedError() {
    AppLovinSdk.initError = "no network"
    launch()
    assertEquals("onInitFailed", names().first { it == "onInitFailed" })
    AppLovinSdk.initError = null
    // The SDK error is cleared before the second initialize, yet the call still rejects with
    // internal, because the first failure is kept and not retried.
    assertRejects("internal", "initialize")
    assertEquals("failed", host.call("getInitStatus"))
    assertEquals("internal", host.call("getInitErrorCode"))
    assertEquals("no network", host.call("getInitErrorMessage"))
  }

  @Test
  fun initializeWithoutActivityIsInternal() {
    launch(create = false)
    host.currentActivity = null
    host.create()
    assertRejects("internal", "initialize")
    // Without an activity the rejection leaves the status pending rather than failed.
    assertEquals("pending", host.call("getInitStatus"))
  }

  @Test
  fun moduleInitializesItselfOnCreate() {
    launch()
    assertEquals("waiting_pools", host.call("getInitStatus"))
  }
}
