/*
 * Parsed settings built by ConfigReader; testMode defaults to false.
 */
package expo.modules.applovin.applovin.config

data class ExpoConfig(
  val sdkKey: String,
  val privacy: PrivacyConfig,
  val testing: TestingConfig,
  val testMode: Boolean = false,
)
