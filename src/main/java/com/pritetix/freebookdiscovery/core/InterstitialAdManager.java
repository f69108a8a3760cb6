/*
 * Wraps one MoPub interstitial for an activity. Each showAd starts a fresh load after any show, so
 * a later call can find an ad ready. destroyAd ends its use.
 */
package com.pritetix.freebookdiscovery.core;

import android.app.Activity;

import com.mopub.mobileads.MoPubInterstitial;

/**
 * MoPub interstitial beside AdManager's AdMob one: loaded at creation, shown when ready.
 */
public class InterstitialAdManager {

	private static final String AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

	private final MoPubInterstitial interstitial;

	public InterstitialAdManager(Activity activity) {
		interstitial = new MoPubInterstitial(activity, AD_UNIT_ID);
		interstitial.load();
	}

	public void showAd() {
		if (interstitial.isReady()) {
			interstitial.show();
		}
		interstitial.load();
	}

	public void destroyAd() {
		interstitial.destroy();
	}
}
