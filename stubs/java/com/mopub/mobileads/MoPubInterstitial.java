// Stand-in for the MoPub SDK, which is not served here: no ad network answers, so a load never
// fills and the interstitial is never ready.
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

public class MoPubInterstitial {
    private static final String TAG = "MoPubInterstitial";
    private final String adUnitId;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load() {
        Log.d(TAG, "no fill: " + adUnitId);
    }

    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        Log.d(TAG, "destroyed: " + adUnitId);
    }
}
