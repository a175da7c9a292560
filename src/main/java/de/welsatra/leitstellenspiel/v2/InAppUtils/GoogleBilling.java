/*
 * Wraps a Play Billing BillingClient so that every result it reports is re-posted through
 * MainApplication.getHandler() to one of the four listeners given to the constructor.
 * startConnection has to connect successfully before queryInventory, launchBillingFlow or
 * consumeAsync can do useful work. queryInventory chains two asynchronous queries, owned purchases
 * and then product details, and fills a single Inventory that is handed over only when both
 * succeed. dispose ends the connection and clears the client and all listeners, so callbacks that
 * are still queued find null listeners and do nothing.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.welsatra.leitstellenspiel.v2.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleBilling {
    /**
     * Registered on the client in the constructor and receives the outcome of every purchase flow.
     * The listener field is read only when the posted runnable runs, so an update that arrives
     * after dispose() is dropped.
     */
    private PurchasesUpdatedListener mPurchasesUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (onPurchasesUpdatedListener != null)
                        onPurchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
                }
            });
        }
    };

    /**
     * Set by the constructor and cleared by dispose(). Every callback checks these for null, so a
     * caller may pass null to ignore that kind of event.
     */
    private OnPurchasesUpdatedListener onPurchasesUpdatedListener;
    private OnBillingSetupFinishedListener onBillingSetupFinishedListener;
    private OnQueryInventoryFinishedListener onQueryInventoryFinishedListener;
    private OnConsumeResponseListener onConsumeFinishedListener;
    /**
     * Null only after dispose(). queryInventory, launchBillingFlow and consumeAsync then return
     * quietly, but startConnection reads it without a check and must not follow dispose().
     */
    private BillingClient mBillingClient;

    public GoogleBilling(
            Context context,
            OnPurchasesUpdatedListener onPurchasesUpdatedListener,
            OnBillingSetupFinishedListener onBillingSetupFinishedListener,
            OnQueryInventoryFinishedListener onQueryInventoryFinishedListener,
            OnConsumeResponseListener onConsumeFinishedListener
    ) {
        this.onPurchasesUpdatedListener = onPurchasesUpdatedListener;
        this.onBillingSetupFinishedListener = onBillingSetupFinishedListener;
        this.onQueryInventoryFinishedListener = onQueryInventoryFinishedListener;
        this.onConsumeFinishedListener = onConsumeFinishedListener;

        mBillingClient = BillingClient.newBuilder(context)
                .setListener(mPurchasesUpdateListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Both the setup result and a later service disconnect go to the same
     * OnBillingSetupFinishedListener. No reconnect is attempted here, so the caller decides
     * whether to call this again.
     */
    public void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                MainApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (onBillingSetupFinishedListener != null)
                            onBillingSetupFinishedListener.onBillingSetupFinished(billingResult);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                MainApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (onBillingSetupFinishedListener != null)
                            onBillingSetupFinishedListener.onBillingDisconnected();
                    }
                });
            }
        });
    }

    /**
     * products must be non-null: its keys become the in-app SKU ids to look up, and its values are
     * not read. The params and the empty Inventory are built before the client null check, so
     * after dispose() this still reads products but then returns with no callback.
     */
    public void queryInventory(Map<String, ServerProduct> products) {
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setType(BillingClient.SkuType.INAPP).setSkusList(new ArrayList<>(products.keySet()));

        final Inventory inv = new Inventory();

        if(mBillingClient == null) return;

        // First step: the purchases the user currently owns. The second query starts only if this
        // one succeeds, so a failure here reports (null, false) and product details are never
        // requested.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final BillingResult purchaseResult, final List<Purchase> purchasesList) {
                MainApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (purchaseResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchasesList == null) {
                            MainApplication.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (onQueryInventoryFinishedListener != null)
                                        onQueryInventoryFinishedListener.queryInventoryFinished(null, false);
                                }
                            });
                            return;
                        }

                        for (Purchase p : purchasesList) {
                            inv.addPurchase(p);
                        }

                        // Started inside the first callback, so inv already holds the purchases. A
                        // failure here still reports (null, false) and the loaded purchases are
                        // not passed on.
                        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                                    MainApplication.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onQueryInventoryFinishedListener != null)
                                                onQueryInventoryFinishedListener.queryInventoryFinished(null, false);
                                        }
                                    });
                                    return;
                                }

                                for (SkuDetails s : skuDetailsList) {
                                    inv.addSkuDetails(s);
                                }

                                // This is the only path that passes inv, so a listener that gets
                                // success=true always receives purchases and details together.
                                MainApplication.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (onQueryInventoryFinishedListener != null)
                                            onQueryInventoryFinishedListener.queryInventoryFinished(inv, true);
                                    }
                                });
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * The purchase outcome is not returned here; it arrives later through
     * mPurchasesUpdateListener. Without a client nothing happens and no callback follows.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams flowParams) {
        if(mBillingClient != null)
            mBillingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * After dispose() this is ignored and no consume callback follows.
     */
    public void consumeAsync(ConsumeParams consumeParams) {
        if(mBillingClient == null) return;

        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(final BillingResult billingResult, final String purchaseToken) {
                MainApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (onConsumeFinishedListener != null)
                            onConsumeFinishedListener.onConsumeResponse(billingResult, purchaseToken);
                    }
                });
            }
        });
    }

    /**
     * Ends the connection before clearing the references. Calling it twice does no harm, because
     * every step here tolerates null.
     */
    public void dispose() {
        if(mBillingClient != null)
            mBillingClient.endConnection();

        onPurchasesUpdatedListener = null;
        onBillingSetupFinishedListener = null;
        onQueryInventoryFinishedListener = null;
        onConsumeFinishedListener = null;
        mBillingClient = null;
    }
}
