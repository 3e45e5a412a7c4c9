/*
 * Tests pool config mapping and ConfigReader. The dto helper builds a valid PoolDto so each case
 * changes one field. contextWith feeds any JSON to ConfigReader by wrapping the application in a
 * context whose Resources return that JSON for every raw resource id. The shipped-config test
 * reads the real resource instead.
 */
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import expo.modules.applovin.applovin.config.ConfigReader
import expo.modules.applovin.applovin.config.PoolDto
import expo.modules.applovin.applovin.config.PoolDtoMapper
import expo.modules.applovin.core.types.AdType
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
  private fun dto(id: String = "p", type: String = "native", adUnitId: String? = "unit", preload: Int? = null) =
    PoolDto().apply { this.id = id; this.type = type; this.adUnitId = adUnitId; this.preload = preload }

  @Test
  fun poolDtoMapperAppliesDefaultsAndRejectsBadPools() {
    // Both the default native and Rewarded are accepted as types, and a missing preload becomes 0.
    val mapped = PoolDtoMapper.map(dto(type = "Rewarded"))
    assertEquals(AdType.Rewarded, mapped.type)
    assertEquals(0, mapped.preload)
    assertEquals(3, PoolDtoMapper.map(dto(preload = 3)).preload)
    // banner fails on its type even though adUnitId is also null, which shows the type is checked
    // before the unit id.
    assertTrue(assertThrows(IllegalArgumentException::class.java) { PoolDtoMapper.map(dto(type = "banner", adUnitId = null)) }
      .message!!.contains("unknown ad type"))
    // A blank adUnitId counts as missing, and the message names the pool id.
    assertTrue(assertThrows(IllegalArgumentException::class.java) { PoolDtoMapper.map(dto(adUnitId = " ")) }
      .message!!.contains("'p' missing adUnitId"))
    // mapAll rejects the whole list when any one pool has an empty id.
    assertThrows(IllegalArgumentException::class.java) { PoolDtoMapper.mapAll(listOf(dto(), dto(id = ""))) }
  }

  @Test
  fun configReaderReadsTheShippedConfig() {
    val config = ConfigReader(RuntimeEnvironment.getApplication()).read()
    assertEquals("stand-in-sdk-key", config.sdkKey)
    assertEquals("https://example.com/privacy", config.privacy.privacyPolicyUrl)
    assertNull(config.privacy.hasUserConsent)
    assertEquals("EEA", config.testing.debugGeography)
    assertFalse(config.testing.isDebugSession)
    assertFalse(config.testMode)
  }

  private fun contextWith(json: String): Context {
    val app = RuntimeEnvironment.getApplication()
    @Suppress("DEPRECATION")
    val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
      // Every raw resource id opens the given JSON, so which resource the reader asks for does not
      // matter.
      override fun openRawResource(id: Int) = ByteArrayInputStream(json.toByteArray())
    }
    return object : ContextWrapper(app) {
      override fun getResources() = resources
    }
  }

  @Test
  fun configReaderRejectsMissingKeyAndBadJsonAndDefaultsTheRest() {
    // A blank sdkKey and unparseable JSON both fail with IllegalStateException.
    assertThrows(IllegalStateException::class.java) { ConfigReader(contextWith("""{"sdkKey":" "}""")).read() }
    assertThrows(IllegalStateException::class.java) { ConfigReader(contextWith("not json")).read() }
    val config = ConfigReader(contextWith(
      """{"sdkKey":"k","privacy":{"doNotSell":true,"privacyPolicyUrl":""},"testing":{"testDeviceAdvertisingIds":["a",""]}}""",
    )).read()
    assertEquals(true, config.privacy.doNotSell)
    // An empty privacyPolicyUrl reads as null, and empty test device ids are dropped. This config
    // also reads as a debug session, unlike the shipped one.
    assertNull(config.privacy.privacyPolicyUrl)
    assertEquals(listOf("a"), config.testing.testDeviceAdvertisingIds)
    assertTrue(config.testing.isDebugSession)
  }
}
