package expo.modules.applovin.applovin.config

/**
 * Privacy-флаги для SDK.
 *
 * `null` значит «не указано».
 */
data class PrivacyConfig(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val privacyPolicyUrl: String?,
    val termsOfServiceUrl: String?,
)
