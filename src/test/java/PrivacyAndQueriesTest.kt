/*
 * Covers the privacy and debug calls and the readiness queries. Each call that shows UI rejects
 * without a foreground activity, and only probe, not isReady, counts as an ad request.
 */
import com.applovin.sdk.AppLovinSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrivacyAndQueriesTest : ModuleTestBase() {
  @Test
  fun eeaConfigRequiresPrivacyOptionsAndShowsTheForm() {
    launch()
    // Under the default fakes, privacy options are expected to be required.
    assertEquals(true, host.call("isPrivacyOptionsRequired"))
    host.call("showPrivacyOptions")
    host.currentActivity = null
    assertRejects("app_not_foreground", "showPrivacyOptions")
  }

  @Test
  fun mediationDebuggerAndCmp() {
    launch()
    host.call("showMediationDebugger")
    assertEquals(1, AppLovinSdk.mediationDebuggerShown)
    assertEquals(true, host.call("hasSupportedCmp"))
    host.currentActivity = null
    assertRejects("app_not_foreground", "showMediationDebugger")
  }

  @Test
  fun readinessQueriesAndProbe() {
    launch()
    // Before configurePools no pool exists, so probe and isAdsReady are both false.
    assertEquals(false, host.call("probe", "inter"))
    assertEquals(false, host.call("isAdsReady"))
    configure(INTER)
    assertEquals(true, host.call("isAdsReady"))
    assertEquals("ready", host.call("getInitStatus"))
    assertEquals(null, host.call("getInitErrorCode"))
    assertEquals(null, host.call("getInitErrorMessage"))
    host.takeEvents()
    // isReady only reads state and emits no onAdRequested, while probe emits one for its pool.
    assertEquals(true, host.call("isReady", "inter"))
    assertEquals(false, host.call("isReady", ""))
    host.idle(10)
    assertTrue(names().none { it == "onAdRequested" })
    assertEquals(true, host.call("probe", "inter"))
    host.idle(10)
    assertEquals("inter", events("onAdRequested").single().getString("pool"))
  }
}
