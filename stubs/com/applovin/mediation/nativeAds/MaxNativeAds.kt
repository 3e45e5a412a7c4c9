// Stand-in for the AppLovin MAX SDK native ads (com.applovin.mediation.nativeAds), which cannot run
// here: an ad service that is not rebuilt. A load fills after a main-looper post with assets derived
// from the ad unit id; `a` registers clickable views and `b` renders and reports the impression.
package com.applovin.mediation.nativeAds

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError

class MaxNativeAd(
  val title: String?,
  val body: String?,
  val callToAction: String?,
  val advertiser: String?,
  val starRating: Double?,
  val mediaContentAspectRatio: Float,
)

abstract class MaxNativeAdListener {
  open fun onNativeAdLoaded(nativeAdView: View?, ad: MaxAd) {}

  open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}

  open fun onNativeAdClicked(ad: MaxAd) {}
}

open class MaxNativeAdLoader(private val adUnitId: String, activity: Activity) {
  private val main = Handler(Looper.getMainLooper())
  private var listener: MaxNativeAdListener? = null
  private var revenueListener: MaxAdRevenueListener? = null
  private val live = HashSet<MaxAd>()
  private var destroyed = false

  fun setNativeAdListener(listener: MaxNativeAdListener) {
    this.listener = listener
  }

  fun setRevenueListener(listener: MaxAdRevenueListener) {
    revenueListener = listener
  }

  /**
   * Unlike the SDK, whose loads go over the network and can end in onNativeAdLoadFailed, a load
   * here never fails: unless destroy() came first, it succeeds after a main-looper post with
   * made-up assets, where starRating is 3.0 plus the id length mod 3 (a 4-letter id gives 4.0).
   */
  fun loadAd() {
    main.post {
      if (destroyed) return@post
      val ad = MaxAd(
        adUnitId,
        MaxNativeAd(
          title = "Ad of $adUnitId",
          body = "A stand-in creative for $adUnitId",
          callToAction = "Install",
          advertiser = "StandIn",
          starRating = 3.0 + adUnitId.length % 3,
          mediaContentAspectRatio = 16f / 9f,
        ),
      )
      live += ad
      listener?.onNativeAdLoaded(null, ad)
    }
  }

  /** Registers [clickableViews] of [container] for [ad]: a click on one reaches the listener. */
  private fun a(clickableViews: List<View>, container: ViewGroup, ad: MaxAd) {
    check(ad in live) { "ad is not loaded by this loader" }
    clickableViews.forEach { view -> view.setOnClickListener { if (ad in live) listener?.onNativeAdClicked(ad) } }
  }

  /** Renders [ad] and reports its impression through the revenue listener. */
  private fun b(ad: MaxAd) {
    check(ad in live) { "ad is not loaded by this loader" }
    revenueListener?.onAdRevenuePaid(ad)
  }

  fun destroy(ad: MaxAd) {
    live -= ad
  }

  fun destroy() {
    destroyed = true
    live.clear()
  }
}
