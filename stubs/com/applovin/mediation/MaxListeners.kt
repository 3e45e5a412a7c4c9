// Stand-in for the AppLovin MAX SDK (com.applovin.mediation), which cannot run here: an ad service
// that is not rebuilt. Errors, rewards and the listener interfaces the project implements.
package com.applovin.mediation

/**
 * A plain class here, whereas in MAX, MaxError is an interface the SDK implements.
 */
class MaxError(val code: Int, val message: String?)

class MaxReward(val label: String?, val amount: Int)

interface MaxAdListener {
  fun onAdLoaded(maxAd: MaxAd)

  fun onAdLoadFailed(adUnitId: String, error: MaxError)

  fun onAdDisplayed(maxAd: MaxAd)

  fun onAdHidden(maxAd: MaxAd)

  fun onAdClicked(maxAd: MaxAd)

  fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
  fun onUserRewarded(maxAd: MaxAd, reward: MaxReward)
}

interface MaxAdRevenueListener {
  fun onAdRevenuePaid(ad: MaxAd)
}
