// Stand-in for the StartApp ad SDK, which no registry here serves. No ad is ever shown.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    /**
     * Sets nothing up here.
     */
    public static void init(Context context, String appId, boolean returnAdsEnabled) {
    }
}
