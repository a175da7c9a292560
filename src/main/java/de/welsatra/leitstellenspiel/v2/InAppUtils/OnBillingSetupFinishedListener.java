package de.welsatra.leitstellenspiel.v2.InAppUtils;

import com.android.billingclient.api.BillingResult;

/**
 * Called on the main handler with the setup result, and later if the connection is lost.
 */
public interface OnBillingSetupFinishedListener {
    void onBillingSetupFinished(BillingResult billingResult);

    default void onBillingDisconnected() {
    }
}
