/*
 * Shows the interstitial ad once it loads, but only if MatchingView.adMobs is set and subscription
 * is false.
 */
package com.Valralio.valralio.Activities

import com.google.android.gms.ads.AdListener

class MatchingViewAdListener (val view : MatchingView) : AdListener() {

    override fun onAdLoaded() {
        if (MatchingView.adMobs && !subscription) {
            view.mInterstitialAd.show()
            MatchingView.adMobs = false
        }
    }

    override fun onAdClosed() {}

    override fun onAdFailedToLoad(errorCode: Int) {}

}
