// Stand-in for Play Billing's ConsumeResponseListener (Play Billing needs the Play Store).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
