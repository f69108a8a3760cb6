// Stand-in for the Play Billing Library (3.x API), whose store service can't be had here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The store behind the stand-in BillingClient. Nothing is bought: only a test's own call to
 * recordPurchase makes the store answer a product as bought.
 */
public final class PlayStore {
    private static final List<String> purchasedSkus = new ArrayList<String>();

    private PlayStore() {
    }

    public static synchronized void recordPurchase(String sku) {
        purchasedSkus.add(sku);
    }

    public static synchronized void clear() {
        purchasedSkus.clear();
    }

    static synchronized List<Purchase> purchases() {
        List<Purchase> purchases = new ArrayList<Purchase>();
        for (String sku : purchasedSkus) {
            purchases.add(new Purchase(sku, "token-" + sku));
        }
        return purchases;
    }
}
