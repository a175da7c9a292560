/*
 * Callback for purchase updates from the billing client, such as the outcome of a purchase flow.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface OnPurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult purchaseResult, List<Purchase> newPurchaseList);
}
