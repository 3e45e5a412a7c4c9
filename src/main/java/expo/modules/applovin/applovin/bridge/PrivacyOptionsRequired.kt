/*
 * Reports whether privacy options are required, as a one-time read of the consent value.
 */
package expo.modules.applovin.applovin.bridge

private fun AppLovinModule.privacyOptionsRequired(): Boolean =
    graph.consent.isPrivacyOptionsRequired.value
