// Stand-in for the StartApp ad SDK's preferences of automatic interstitials.
package com.startapp.sdk.adsbase;

public class AutoInterstitialPreferences {

    private int secondsBetweenAds;

    public AutoInterstitialPreferences setSecondsBetweenAds(int seconds) {
        secondsBetweenAds = seconds;
        return this;
    }
}
