// Stand-in for the StartApp ad SDK's interstitial: showing an ad displays nothing.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {

    /**
     * Preferences are ignored here.
     */
    public static void setAutoInterstitialPreferences(AutoInterstitialPreferences preferences) {
    }

    public static void showAd(Context context) {
    }
}
