package expo.modules.applovin

import expo.modules.applovin.core.types.AdsInitState

/**
 * Сообщает, вышел ли init из состояний Pending и Consent.
 */
internal fun isInitFinished(state: AdsInitState): Boolean {
  // Any other state, failures included, counts as finished, so waiters stop.
  return state !is AdsInitState.Pending && state !is AdsInitState.Consent
}
