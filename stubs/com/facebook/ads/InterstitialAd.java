/* Stand-in for the ad SDK's interstitial, which is not rebuilt here (see README): it only logs. */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private final String placementId;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public void show() {
        Log.i("InterstitialAd", "Interstitial ad shown: " + placementId);
    }
}
