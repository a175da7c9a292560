/*
 * Collects what a billing query returned. Owned purchases and SKU details sit in two maps keyed by
 * product id. The package-private add methods fill them, and the public getters read them.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and SKU details, both keyed by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    /**
     * Null when the product is not owned.
     */
    public Purchase getPurchase(String productId) {
        return mPurchases.get(productId);
    }

    /**
     * Returns null for any product id whose details were never added.
     */
    public SkuDetails getSkuDetails(String productId) {
        return mSkuDetails.get(productId);
    }

    void addPurchase(Purchase purchase) {
        // A purchase that covers several product ids is stored under each one, so getPurchase
        // finds it by any of them. A later purchase for the same id replaces the earlier one.
        for (String productId : purchase.getSkus()) {
            mPurchases.put(productId, purchase);
        }
    }

    void addSkuDetails(SkuDetails skuDetails) {
        // Details added twice for the same SKU keep only the last.
        mSkuDetails.put(skuDetails.getSku(), skuDetails);
    }
}
