// Stand-in for Play Billing's BillingClient (needs the Play Store): answers unpaid; only a test/driver fills the catalogue or adds an owned purchase; a flow ends USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored in this stub, unlike Play Billing, whose builder needs it to reach
     * the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Test/driver hook: puts a product into the store's catalogue (JSON as SkuDetails reads it). */
    public static void addSkuDetailsForTest(String json) throws JSONException {
        SkuDetails details = new SkuDetails(json);
        catalogue.put(details.getSku(), details);
    }

    /** Test hook: the user owns this purchase until it is consumed. */
    public static void addOwnedPurchaseForTest(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    public static void resetForTest() {
        catalogue.clear();
        ownedPurchases.clear();
    }

    private BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(connected ? code : BillingResponseCode.SERVICE_DISCONNECTED).build();
    }

    /**
     * Setup always reports OK in this stub, whereas Play Billing can report the store unavailable
     * or disconnect later.
     */
    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        final BillingResult setup = result(BillingResponseCode.OK);
        mainHandler.post(() -> listener.onBillingSetupFinished(setup));
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * The type is ignored in this stub, so every owned purchase is returned; Play Billing returns
     * only purchases of the asked type.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult answer = result(BillingResponseCode.OK);
        final List<Purchase> purchases = new ArrayList<>(ownedPurchases);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(answer, purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (catalogue.containsKey(sku))
                found.add(catalogue.get(sku));
        }
        final BillingResult answer = result(BillingResponseCode.OK);
        mainHandler.post(() -> listener.onSkuDetailsResponse(answer, found));
    }

    /** No store here to pay in: the flow starts and the user's cancel comes back. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i("BillingClient", "billing flow for " + params.getSkuDetails().getSku() + " ends USER_CANCELED");
        final BillingResult canceled = result(BillingResponseCode.USER_CANCELED);
        mainHandler.post(() -> {
            if (purchasesUpdatedListener != null)
                purchasesUpdatedListener.onPurchasesUpdated(canceled, null);
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Purchase owned = null;
        for (Purchase p : ownedPurchases) {
            if (p.getPurchaseToken().equals(params.getPurchaseToken()))
                owned = p;
        }
        final BillingResult answer = result(ownedPurchases.remove(owned) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(() -> listener.onConsumeResponse(answer, params.getPurchaseToken()));
    }
}
