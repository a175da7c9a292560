/*
 * Callback for the result and purchase token of a consume request.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import com.android.billingclient.api.BillingResult;

public interface OnConsumeResponseListener {
    void onConsumeResponse(BillingResult purchaseResult, String purchaseToken);
}
