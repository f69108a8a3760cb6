/*
 * Tracks whether the one in-app product is owned, in the static purchased flag, and runs its
 * purchase flow. The constructor connects the billing client. Once setup succeeds, verifyPurchase
 * tries current purchases, then the marker kept in shared preferences, then an async history
 * query, and querySkuDetails loads the details that purchaseProduct needs. Each path that finds or
 * completes a purchase calls savePurchaseState, which writes the marker verifyInstallation reads
 * on later launches. The dialog leads to purchaseProduct and launchBillingFlow, which do nothing
 * until details have loaded and the client is ready.
 */
package com.pritetix.freebookdiscovery.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pritetix.freebookdiscovery.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BillingHelper {
	/**
	 * Static, so every instance and caller shares it; this class only ever sets it to true.
	 */
	public static boolean purchased = false;

	/**
	 * Null until setup succeeds; each querySkuDetails replaces it with an empty map that the async
	 * response fills, keyed by product id.
	 */
	private HashMap<String, SkuDetails> skuDetailsMap;
	public final static String PRODUCT_ID = "free_book_discovery_in_app_purchase";

	private String tag = BillingHelper.class.getSimpleName();
	private BillingClient billingClient;
	private List<String> skuList;
	/**
	 * Must be an Activity for the purchase flow, since launchBillingFlow casts it and the dialog
	 * is built on it.
	 */
	private Context activity;

	public BillingHelper(Context activity) {
		this.activity = activity;

		skuList = Arrays.asList(PRODUCT_ID);

		BillingClient.Builder builder = BillingClient.newBuilder(activity);
		builder.enablePendingPurchases();
		builder.setListener(createPurchaseListener());
		billingClient = builder.build();
		// A newly built client is not yet connected, so the connection starts here; its result
		// arrives in onBillingSetupFinished.
		if (!billingClient.isReady()) {
			Log.d(tag, "BillingClient: Start connection...");
			startConnection();
		}
	}

	/**
	 * The history query answers later, so this returns false for now and purchased may still turn
	 * true when the history response arrives.
	 */
	private boolean verifyPurchase() {
		if (checkExistingPurchase()) {
			return true;
		} else if (verifyInstallation()) {
			return true;
		} else {
			queryPurchaseHistory();
			return false;
		}
	}

	// A purchase is remembered by storing the reversed android id and install time.
	private boolean verifyInstallation() {
		String android_id = Settings.Secure.getString(activity.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			Log.d("IAPHelper", "android_id=" + android_id);
			long installationTime = 0;
			try {
				installationTime = activity.getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0).firstInstallTime;
				Log.d("IAPHelper", "installationTime=" + installationTime);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String storedValue1 = prefs.getString("back-color-value1", null);
			String storedValue2 = prefs.getString("back-color-value2", null);
			// Either marker matching is enough. For example, a stored value1 of "4321" reversed is
			// "1234", which matches an android id of "1234".
			if (storedValue1 != null && new StringBuilder(storedValue1).reverse().toString().equals(android_id)) {
				return true;
			} else if (storedValue2 != null && new StringBuilder(storedValue2).reverse().toString().equals("" + installationTime)) {
				return true;
			} else {
				return false;
			}
	}

	private PurchasesUpdatedListener createPurchaseListener() {
		return (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);
	}

	private void onPurchasesUpdated(BillingResult billingResult,
	                                List<Purchase> purchases) {


		final int responseCode = billingResult.getResponseCode();
		// An OK result with a null list is ignored, as is any response code other than the three
		// handled here.
		if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				// Products whose id starts with "nc_" are acknowledged, all others consumed.
				if (purchase.getSku().split("_")[0].equals("nc")) {
					acknowledgePurchase(purchase);
				} else {
					// PRODUCT_ID splits to "free", so this product takes the consume path, and
					// purchased turns true only once the consume response comes back.
					consumePurchase(purchase);
				}
			}
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			Log.d(tag, "user cancelled");
		} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
			Log.d(tag, "service disconnected");
			// Only this path reconnects; onBillingServiceDisconnected below just logs.
			startConnection();
		}

	}

	private void startConnection() {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				final int responseCode = billingResult.getResponseCode();
				Log.d(tag, "onBillingSetupFinished: " + billingResult.getResponseCode());
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					// checkExistingPurchase already sets the flag on its own match; this also
					// covers a match on the stored marker.
					if (verifyPurchase()) {
						purchased = true;
					}
					// Details are loaded only after a successful setup, so purchaseProduct does
					// nothing before then.
					querySkuDetails(skuList);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.d(tag, "onBillingServiceDisconnected: ");
			}
		});
	}

	public void acknowledgePurchase(final Purchase purchase) {
		// Purchases in any other state, such as pending, are left alone here.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
			builder.setPurchaseToken(purchase.getPurchaseToken());
			AcknowledgePurchaseParams params = builder.build();
			billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					Log.d("purchase", "Purchase Acknowledged");
				}
			});
			// The marker and flag are set at once, without waiting for the acknowledgement
			// response.
			savePurchaseState();
			purchased = true;
		}
	}

	public void queryPurchaseHistory() {
		billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
			@Override
			public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
				// Any history record for PRODUCT_ID saves the marker and sets the flag; an empty
				// or failed response changes nothing.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
					for (PurchaseHistoryRecord purchase : list) {
						if (purchase.getSku().equals(PRODUCT_ID)) {
							savePurchaseState();
							purchased = true;
						}
					}
				}
			}
		});
	}

	public boolean checkExistingPurchase() {
		// A synchronous query of purchases the client knows of; it is reached from the setup
		// callback, after the connection succeeded.
		Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

		List<Purchase> purchaseList = result.getPurchasesList();
		// Only the first returned purchase is compared with PRODUCT_ID.
		if (purchaseList != null && purchaseList.size() > 0 && purchaseList.get(0).getSku().equals(PRODUCT_ID)) {
			savePurchaseState();
			purchased = true;
			return true;
		} else {
			return false;
		}
	}

	public void consumePurchase(final Purchase purchase) {
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			ConsumeParams.Builder builder = ConsumeParams.newBuilder();
			builder.setPurchaseToken(purchase.getPurchaseToken());
			ConsumeParams params = builder.build();
			billingClient.consumeAsync(params, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String outToken) {
					Log.d("purchase", "Purchase Consumed");
					savePurchaseState();
					purchased = true;
				}
			});
		}
	}

	public void purchaseProduct() {
		// With no details loaded yet, a tap on the dialog's yes button does nothing.
		if (skuDetailsMap != null && !skuDetailsMap.isEmpty()) {
			launchBillingFlow(skuDetailsMap.get(PRODUCT_ID));
		}
	}

	public void querySkuDetails(List<String> skuList) {
		// The map is replaced before the request, so details from an earlier query are gone until
		// this response fills it.
		skuDetailsMap = new HashMap<>();
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setType(BillingClient.SkuType.INAPP);
		builder.setSkusList(skuList);
		SkuDetailsParams params = builder.build();

		billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
					for (SkuDetails skuDetails : list) {
						skuDetailsMap.put(skuDetails.getSku(), skuDetails);
					}
				}
			}
		});
	}

	public void launchBillingFlow(SkuDetails skuDetails) {
		// If the client is not connected, the flow is silently not launched.
		if (billingClient.isReady()){
			BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
			builder.setSkuDetails(skuDetails);
			BillingFlowParams flowParams = builder.build();
			billingClient.launchBillingFlow((Activity) activity, flowParams);
		}

	}

	public void savePurchaseState() {
		String android_id = Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Log.d("IAPHelper", "android_id=" + android_id);
		long installationTime = 0;
		try {
			installationTime = activity.getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0).firstInstallTime;
			Log.d("IAPHelper", "installationTime=" + installationTime);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = prefs.edit();
		// A null id, or an install time of 0 from a failed lookup, leaves that key unwritten. For
		// example, id "a1b2" is stored as "2b1a" and install time 1000 as "0001".
		if (android_id != null) {
			edit.putString("back-color-value1", new StringBuilder(android_id).reverse().toString());
		}
		if (installationTime != 0) {
			edit.putString("back-color-value2", new StringBuilder("" + installationTime).reverse().toString());
		}
		// commit writes synchronously, so the marker is stored before this returns.
		edit.commit();
	}

	public void showPurchaseDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the yes and no buttons are handled; both close the dialog first.
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						purchaseProduct();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.purchase_dialog).setPositiveButton(R.string.yes, dialogClickListener).
				setNegativeButton(R.string.no, dialogClickListener).show();

	}

}
