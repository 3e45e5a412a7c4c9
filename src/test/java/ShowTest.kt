/*
 * Shows full-screen ads through module calls against the MAX fakes, and checks the ordered event
 * funnel, the resolved reward and the refill that follows.
 */
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShowTest : ModuleTestBase() {
  /**
   * The order in which a shown ad's events are expected; filtering by membership keeps unrelated
   * events out of the comparison.
   */
  private val funnel = listOf("onAdRequested", "onAdShown", "onAdImpression", "onAdRevenue", "onAdDismissed")

  @Test
  fun showInterstitialResolvesDismissedAfterTheFunnelAndRefills() {
    launch()
    configure(INTER)
    host.takeEvents()
    assertEquals(mapOf("earned" to false), host.call("showInterstitial", "inter", "level-1"))
    host.idle(50)
    val sent = names()
    assertEquals(funnel, sent.filter { it in funnel })
    assertTrue("the pool refills", "onPoolFetched" in sent)
    assertEquals(true, host.call("isReady", "inter"))
  }

  @Test
  fun showRewardedResolvesTheReward() {
    launch()
    configure(REWARD)
    host.takeEvents()
    // Rewarded has no onAdImpression in its funnel, and its reward comes from the fake: type
    // coins, amount 11, the length of "reward-unit".
    assertEquals(mapOf("earned" to true, "type" to "coins", "amount" to 11), host.call("showRewarded", "reward", null))
    assertEquals(funnel - "onAdImpression", names().filter { it in funnel })
  }

  @Test
  fun showWithoutReadyAdOrActivityRejects() {
    launch()
    configure(INTER.replace("\"preload\":1", "\"preload\":0"))
    assertRejects("not_ready", "showInterstitial", "inter", null)
    assertRejects("not_ready", "showRewarded", "nothing", null)
    host.currentActivity = null
    assertRejects("app_not_foreground", "showInterstitial", "inter", null)
  }
}
