/*
 * Models ad initialization as a closed set of states, where only Failed carries data: an init
 * error.
 */
package expo.modules.applovin.core.types

sealed interface AdsInitState {
    data object Pending : AdsInitState
    data object Consent : AdsInitState
    data object WaitingPools : AdsInitState
    data object Ready : AdsInitState

    data class Failed(
        val error: AdError.Init
    ) : AdsInitState
}
