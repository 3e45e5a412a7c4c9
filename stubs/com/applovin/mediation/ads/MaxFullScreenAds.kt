// Stand-in for the AppLovin MAX SDK full-screen ads (com.applovin.mediation.ads), which cannot run
// here: an ad service that is not rebuilt. A load fills after a main-looper post; a show reports
// displayed, revenue paid, rewarded (rewarded ads) and hidden, in that order, after a post.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

open class MaxInterstitialAd(val adUnitId: String, activity: Activity) {
  private val main = Handler(Looper.getMainLooper())
  private var listener: MaxAdListener? = null
  private var revenueListener: MaxAdRevenueListener? = null
  private var loaded: MaxAd? = null
  private var destroyed = false

  val isReady: Boolean get() = loaded != null && !destroyed

  fun setListener(listener: MaxAdListener) {
    this.listener = listener
  }

  fun setRevenueListener(listener: MaxAdRevenueListener) {
    revenueListener = listener
  }

  /**
   * Always fills after one main-looper post and never reports onAdLoadFailed, unlike MAX, whose
   * loads can fail.
   */
  fun loadAd() {
    main.post {
      if (destroyed) return@post
      val ad = MaxAd(adUnitId, null)
      loaded = ad
      listener?.onAdLoaded(ad)
    }
  }

  fun showAd(activity: Activity) {
    main.post {
      val ad = loaded
      if (ad == null || destroyed) {
        listener?.onAdDisplayFailed(ad ?: MaxAd(adUnitId, null), MaxError(-23, "ad not ready"))
        return@post
      }
      loaded = null
      listener?.onAdDisplayed(ad)
      revenueListener?.onAdRevenuePaid(ad)
      (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward("coins", adUnitId.length))
      listener?.onAdHidden(ad)
    }
  }

  fun destroy() {
    destroyed = true
  }
}

class MaxRewardedAd private constructor(adUnitId: String, activity: Activity) :
  MaxInterstitialAd(adUnitId, activity) {

  companion object {
    /** A rewarded ad for the ad unit; each call gives its own instance. */
    @JvmStatic
    fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId, activity)
  }
}
