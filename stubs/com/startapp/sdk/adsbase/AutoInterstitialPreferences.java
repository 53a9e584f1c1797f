// Stand-in for the StartApp ad SDK's preferences of automatic interstitials.
package com.startapp.sdk.adsbase;

public class AutoInterstitialPreferences {

    public AutoInterstitialPreferences setSecondsBetweenAds(int seconds) {
        // Drops the seconds value.
        return this;
    }
}
