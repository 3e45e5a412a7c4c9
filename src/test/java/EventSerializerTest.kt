/*
 * Tests EventSerializer's JS event names and Bundle payloads, and how AppLovinErrorMapper maps
 * MaxError codes. The serializer knows only one pool, a native pool named feed. Events for feed
 * carry the type native, and events for any other pool get an empty type.
 */
import expo.modules.applovin.applovin.bridge.EventSerializer
import expo.modules.applovin.applovin.config.PoolConfig
import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.FetchOutcome
import expo.modules.applovin.core.types.FetchReason
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.applovin.core.types.Revenue
import com.applovin.mediation.MaxError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventSerializerTest {
  private val feed = PoolId("feed")
  private val serializer = EventSerializer(listOf(PoolConfig(feed, AdType.Native, AdUnitId("u"), 0)))

  @Test
  fun adEventsCarryTheKeysJsReadsAndLeaveOutMissingOptionalOnes() {
    val shown = serializer.serialize(AdEvent.Shown(feed, ResponseId("r"), requestToShownMs = 12, placement = "home"))
    assertEquals("onAdShown", serializer.jsName(AdEvent.Shown(feed, ResponseId("r"))))
    assertEquals("native", shown.getString("type"))
    assertEquals("r", shown.getString("id"))
    assertEquals(12L, shown.getLong("request_to_shown_ms"))
    // Optional values the event does not set are left out of the Bundle entirely, not stored as
    // null.
    assertFalse(shown.containsKey("mediation_adapter") || shown.containsKey("aspectRatio") || shown.containsKey("hasVideo"))
    val requested = serializer.serialize(AdEvent.Requested(PoolId("other"), null))
    // A null response id still writes the id key.
    assertTrue(requested.containsKey("id"))
    assertEquals("", requested.getString("type"))
    val revenue = serializer.serialize(AdEvent.Revenue(feed, ResponseId("r"), Revenue(0.5, "USD", Revenue.Precision.UNKNOWN)))
    // Revenue goes into a nested Bundle, with the precision name written in lower case.
    assertEquals("unknown", revenue.getBundle("revenue")!!.getString("precision"))
    val fetched = serializer.serialize(
      AdEvent.PoolFetched(feed, FetchReason.AUTO_REFILL, 2, 1, 0, 1, 5, FetchOutcome.NO_FILL, null, 0),
    )
    assertEquals("native", fetched.getString("ad_type"))
    assertEquals("no_fill", fetched.getString("outcome"))
    // With no error given, no primary_error_code key is written.
    assertFalse(fetched.containsKey("primary_error_code"))
  }

  @Test
  fun errorMapperMapsTheNamedCodesAndFallsBackToInternal() {
    assertTrue(AppLovinErrorMapper.mapLoad(MaxError(-1, "none")) is AdError.Load.NoFill)
    assertTrue(AppLovinErrorMapper.mapLoad(MaxError(-3, "net")) is AdError.Load.NetworkError)
    assertTrue(AppLovinErrorMapper.mapLoad(MaxError(-5, "slow")) is AdError.Load.Timeout)
    val other = AppLovinErrorMapper.mapLoad(MaxError(204, null))
    // An unmapped code becomes Internal, with a message built from the code, the SDK package as
    // domain and the code itself. This holds even when the MaxError message is null.
    assertEquals(AdError.Load.Internal("load failed (code=204)", "com.applovin.sdk", 204), other)
    assertEquals("internal", EventSerializer.showCode(AppLovinErrorMapper.mapShow(MaxError(-23, "x"))))
    // For an exception with no message, mapInit's message is the exception's simple class name.
    assertEquals("IllegalStateException", AppLovinErrorMapper.mapInit(IllegalStateException()).message)
  }
}
