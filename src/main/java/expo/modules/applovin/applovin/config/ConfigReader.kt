/*
 * Loads the module's settings from a raw JSON resource and builds an ExpoConfig from them. read()
 * parses once and reuses the result; double-checked locking on the volatile cached field lets only
 * one thread parse. resolveRawId finds the resource by name, and parse checks the required sdkKey.
 * It fills optional privacy, testing and testMode values with nulls, empty lists or false. Any
 * failure propagates and leaves cached null, so the next read() retries.
 */
package expo.modules.applovin.applovin.config

import android.content.Context
import android.content.res.Resources
import org.json.JSONObject

/**
 * Парсит `res/raw/expo_applovin_pools.json` и кеширует результат в [cached].
 *
 * Ошибки формата/отсутствующего файла НЕ обрабатываются silent — исключение
 * пробрасывается вызывающему коду.
 */
class ConfigReader(private val context: Context) {

  @Volatile
  private var cached: ExpoConfig? = null

  /**
   * The first null check avoids locking once the value is cached; the second, inside the lock,
   * stops a thread that waited from parsing again.
   */
  fun read(): ExpoConfig =
    cached ?: synchronized(this) {
      cached ?: parse().also { cached = it }
    }

  private fun parse(): ExpoConfig {
    val rawId = resolveRawId()
    val json = context.resources.openRawResource(rawId).bufferedReader().use { it.readText() }
    val obj =
      try {
        JSONObject(json)
      } catch (t: Throwable) {
        throw IllegalStateException("expo_applovin_pools.json: invalid JSON", t)
      }

    // A missing key and an all-whitespace value are both rejected.
    val sdkKey = obj.optString("sdkKey", "")
    if (sdkKey.isBlank()) {
      throw IllegalStateException("expo_applovin_pools.json: missing 'sdkKey'")
    }

    // An absent privacy object becomes an empty one, so every privacy field is null.
    val privacy = obj.optJSONObject("privacy") ?: JSONObject()
    val privacyCfg =
      PrivacyConfig(
        hasUserConsent = privacy.optNullableBoolean("hasUserConsent"),
        doNotSell = privacy.optNullableBoolean("doNotSell"),
        privacyPolicyUrl = privacy.optNullableString("privacyPolicyUrl"),
        termsOfServiceUrl = privacy.optNullableString("termsOfServiceUrl"),
      )

    // Массивы id: пустые строки отбрасываются.
    val testing =
      obj.optJSONObject("testing")?.let { t ->
        TestingConfig(
          testDeviceAdvertisingIds = t.optJSONArray("testDeviceAdvertisingIds")
            ?.let { a -> List(a.length()) { a.optString(it) }.filter { it.isNotBlank() } } ?: emptyList(),
          googleTestDeviceIds = t.optJSONArray("googleTestDeviceIds")
            ?.let { a -> List(a.length()) { a.optString(it) }.filter { it.isNotBlank() } } ?: emptyList(),
          facebookTestDeviceIds = t.optJSONArray("facebookTestDeviceIds")
            ?.let { a -> List(a.length()) { a.optString(it) }.filter { it.isNotBlank() } } ?: emptyList(),
          debugGeography = t.optNullableString("debugGeography"),
        )
      } ?: TestingConfig.EMPTY

    // getBoolean throws if the value is neither a boolean nor the string "true" or "false"; an
    // absent key means false.
    val testMode = if (obj.has("testMode")) obj.getBoolean("testMode") else false

    return ExpoConfig(
      sdkKey = sdkKey,
      privacy = privacyCfg,
      testing = testing,
      testMode = testMode,
    )
  }

  private fun resolveRawId(): Int {
    val pkg = context.packageName
    // getIdentifier returns 0 when no raw resource with this name exists in the app package.
    val id = context.resources.getIdentifier(RAW_NAME, "raw", pkg)
    if (id == 0) {
      throw Resources.NotFoundException(
        "res/raw/$RAW_NAME not found in package '$pkg'. " +
          "Убедись что expo-applovin config plugin отработал на prebuild.",
      )
    }
    return id
  }

  /**
   * Turns an absent or JSON-null key into null. A present key whose value optBoolean cannot read
   * as a boolean yields false.
   */
  private fun JSONObject.optNullableBoolean(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null

  /**
   * Absent, JSON-null and blank strings all map to null, so callers test only for null.
   */
  private fun JSONObject.optNullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

  companion object {
    const val RAW_NAME = "expo_applovin_pools"
  }
}
