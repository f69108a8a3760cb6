/*
 * Loads one interstitial ad for an activity and shows it when ready, starting a fresh load after
 * every show attempt. The constructor begins the first load. loadAd clears the ready flag, starts
 * the ads SDK and skips the request when offline; its load callback stores the ad and raises the
 * flag. showAd needs both the stored ad and the flag, so a loaded ad is shown at most once, and
 * clear drops the ad until a later load finishes.
 */
package com.pritetix.freebookdiscovery.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdManager {

	private Activity activity;
	private InterstitialAd interstitialAd;
	/**
	 * True only between a successful load callback and the next loadAd, showAd or clear.
	 */
	private boolean adLoaded;
	private boolean adsEnabled;

	public AdManager(Activity activity) {
		adsEnabled = true;
		this.activity = activity;
		loadAd();
	}

	/**
	 * Returns true when the activity or the connectivity service is missing, so the load is tried
	 * rather than skipped.
	 */
	private boolean isNetworkAvailable() {
		if (activity == null)
			return true;
		ConnectivityManager cm =
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return true;
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnected();
		return isConnected;
	}

	public void loadAd() {
		Log.d(AdManager.class.getName(), "void loadNewAd");
		adLoaded = false;
		if (!adsEnabled) {
			return;
		}

		// Runs on every load; its completion listener does nothing and the ad request below does
		// not wait for it.
		MobileAds.initialize(activity, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		if (!isNetworkAvailable()) {
			return;
		}
		InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID",
				new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// No retry is scheduled here; the next attempt comes from the next showAd.
				Log.i(AdManager.class.getName(), "onAdFailedToLoad Error=" + loadAdError.toString());
			}

			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				Log.d(AdManager.class.getName(), "onAdLoaded");
				adLoaded = true;
				AdManager.this.interstitialAd = interstitialAd;
				AdManager.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

					@Override
					public void onAdDismissedFullScreenContent() {
						super.onAdDismissedFullScreenContent();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						super.onAdFailedToShowFullScreenContent(adError);
					}

					@Override
					public void onAdShowedFullScreenContent() {
						super.onAdShowedFullScreenContent();
					}
				});
			}
		});
	}

	public void showAd() {
		Log.d(AdManager.class.getName(), "showAd");
		if (interstitialAd != null && adLoaded ) {
			Log.d(AdManager.class.getName(), "mInterstitialAd.show");
			interstitialAd.show(activity);
		}
		adLoaded = false;
		loadAd();
	}

	/**
	 * Opening a downloaded book shows the interstitial as showAd does.
	 */
	public void onOpenBook() {
		showAd();
	}

	/**
	 * Forgets a loaded ad, so nothing shows until the next load.
	 */
	public void clear() {
		// A load already in flight can still set both fields again when its callback arrives.
		interstitialAd = null;
		adLoaded = false;
	}


}
