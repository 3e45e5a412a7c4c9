// Stand-in for the AppLovin MAX SDK (com.applovin.mediation), which cannot run here: an ad service
// that is not rebuilt. A loaded ad; the project reads it both as `ad.revenue` and `ad.getRevenue()`,
// hence Java. Its values are derived from the ad unit id it was loaded for.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public final class MaxAd {
    private final String adUnitId;
    private final MaxNativeAd nativeAd;

    public MaxAd(String adUnitId, MaxNativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.nativeAd = nativeAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return "StandIn";
    }

    /** Revenue in USD: one thousandth per character of the ad unit id. */
    public double getRevenue() {
        // Unlike MAX's paid revenue, this is fixed by the unit id: 0.01 for "inter-unit".
        return adUnitId.length() / 1000.0;
    }

    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }
}
