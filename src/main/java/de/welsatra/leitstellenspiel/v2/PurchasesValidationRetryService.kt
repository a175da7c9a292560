/*
 * Runs a one-shot background pass that finds purchases still owned on Google Play for the server's
 * product list, has the server validate them, and consumes the ones it confirms. The flow is a
 * chain of async callbacks: the server product request stores the products map and starts the
 * billing connection, the setup listener queries the inventory, and the inventory listener
 * collects owned purchases and passes them to verifyDeveloperPayload. That method sends them to
 * ShopWorker, then consumes and tracks each purchase whose order id comes back as validated. Every
 * exit, whether failure or finish, calls stopService, which releases billing and stops the
 * service.
 */
package de.welsatra.leitstellenspiel.v2

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import de.welsatra.leitstellenspiel.v2.InAppUtils.GoogleBilling
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnBillingSetupFinishedListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnQueryInventoryFinishedListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.ServerProduct
import de.welsatra.leitstellenspiel.v2.SDKs.AppsFlyerImpl
import de.welsatra.leitstellenspiel.v2.utils.ShopWorker

import org.json.JSONArray
import org.json.JSONObject

class PurchasesValidationRetryService : Service() {

    /**
     * Created anew on each onStartCommand; onDestroy sets it to null, so later `?.` calls on it do
     * nothing.
     */
    private var mGoogleBilling: GoogleBilling? = null
    /**
     * Filled by the server callback; its keys are the product ids looked up in the inventory.
     */
    private var mProducts: Map<String, ServerProduct?>? = null
    /**
     * Set by the inventory listener and read later by verifyDeveloperPayload to build SkuDetails
     * for each purchase.
     */
    private var mInventory: Inventory? = null

    //////////
    // Billing
    ///////////////////////////////////////////////////////////////////////////

    private val onBillingSetupFinishedListener = object : OnBillingSetupFinishedListener {
        override fun onBillingSetupFinished(result: BillingResult?) {
            // A null result or any non-OK response code ends the run, since there is no connection
            // to query.
            if (result == null || result.responseCode != BillingClient.BillingResponseCode.OK) {
                stopService()
            } else {
                // Queries only the products the server returned, so this must run after mProducts
                // is set in the server callback.
                mGoogleBilling?.queryInventory(mProducts)
            }
        }

        override fun onBillingDisconnected() {
            stopService()
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private val onQueryInventoryFinishedListener = OnQueryInventoryFinishedListener { inventory, success ->
        if(inventory == null) {
            // Each guard below ends the run without contacting the server.
            stopService()
            return@OnQueryInventoryFinishedListener
        }
        mInventory = inventory
        if (mGoogleBilling == null) {
            stopService()
            return@OnQueryInventoryFinishedListener
        }
        if (!success) {
            stopService()
            return@OnQueryInventoryFinishedListener
        }

        if (mProducts == null) {
            stopService()
            return@OnQueryInventoryFinishedListener
        }

        // Check for items we own. Notice that for each purchase, we check
        // the developer payload to see if it's correct! See
        // verifyDeveloperPayload().
        val purchases = ArrayList<Purchase?>()

        mProducts?.let {
            val keys: Set<String> = it.keys
            for (key in keys) {
                val p: Purchase? = inventory.getPurchase(key)
                if (p != null) {
                    purchases.add(p)
                }
            }
        }

        // filterNotNull yields the non-null Array<Purchase> the verifier needs; an empty array
        // stops the service there.
        verifyDeveloperPayload(purchases.filterNotNull().toTypedArray())
    }


    ///////////////////////////////////////////////////////////////////////////
    // App Logic
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mGoogleBilling = GoogleBilling(this, null, onBillingSetupFinishedListener, onQueryInventoryFinishedListener, null)

        val shopWorker = ShopWorker.getInstance()
        // A false return means the request was not sent, so the service stops at once instead of
        // waiting for a callback.
        if (!shopWorker.requestMobileProducts(MainApplication.getAppContext(), CallbackInterface {json, ex: Exception? ->;
            if(ex != null) {
                stopService()
                return@CallbackInterface
            }
            // We have a product list from the server
            try {
                if (json == null) {
                    stopService()
                    return@CallbackInterface
                }
                // An unchecked cast; if "products" is missing or the wrong type, the exception
                // falls into the catch below and stops the service.
                val products : Map<String, ServerProduct> = json["products"] as Map<String, ServerProduct>
                mProducts = products

                // After we got the products, we can connect to google
                mGoogleBilling!!.startConnection() //Async!
            } catch (e: Exception) {
                stopService()
            }
        })) {
            stopService()
        }

        return START_NOT_STICKY //We shouldn't restart it again.
    }

    // Verifies whether the payload is valid
    private fun verifyDeveloperPayload(purchases: Array<Purchase>) {
        if (purchases.size == 0) {
            // We don't have any points pending.
            stopService()
            return
        }

        // A negative id is treated as "no user", and nothing is sent.
        val userId = ShopWorker.getInstance().getUserId(this)
        if(userId < 0) {
            stopService()
            return
        }

        // Built in the same order as purchases and handed to both the server check and the
        // tracking loop below.
        var detailsArray = arrayOf<SkuDetails>()
        for (p in purchases) {
            val details = ShopWorker.getInstance().getDetails(p, mInventory)
            detailsArray += details
        }

        val shopWorker = ShopWorker.getInstance()
        if(!shopWorker.verifyDeveloperPayload(this, purchases, detailsArray, userId, CallbackInterface { json, ex: Exception? ->;
            if(ex != null) {
                stopService()
                return@CallbackInterface
            }
            try {
                if (json != null) {
                    val data = json["RESPONSE_STRING_KEY"] as String?
                    val purchases = json["RESPONSE_PURCHASE_KEY"] as? Array<*>

                    val pList = purchases?.filterIsInstance<Purchase>()

                    // Everything okay, now we can use the google API to consume the product
                    if (data != null) {
                        // getJSONArray throws if "validated_transactions" is missing, and the
                        // catch then stops the service.
                        val JSON = JSONObject(data)
                        val validatedTransactions: JSONArray? =
                                JSON.getJSONArray("validated_transactions")

                        if (pList != null) {
                            for (i in 0 until (validatedTransactions?.length() ?: 0)) {
                                // A purchase is consumed only when its orderId equals one of these
                                // validated ids; for example, ids ["A","B"] consume just the
                                // purchases with order ids A and B.
                                val id: String = validatedTransactions?.getString(i) ?: ""

                                for (p in pList) {
                                    if (p.orderId == id) {
                                        // Now we can consume the item
                                        if (mGoogleBilling != null && null != validatedTransactions && validatedTransactions.length() > 0) {
                                            val consumeParams = ConsumeParams.newBuilder()
                                                    .setPurchaseToken(p.purchaseToken)
                                                    .build()
                                            // Consumption is requested asynchronously; the service
                                            // still stops right after the loops.
                                            mGoogleBilling?.consumeAsync(consumeParams);

                                            // Save tracking info
                                            for (detail in detailsArray) {
                                                // Matches on the purchase's first sku only; an empty
                                                // sku list throws and goes to the catch.
                                                if (detail.sku == p.getSkus().get(0)) {
                                                    AppsFlyerImpl.trackPurchase(MainApplication.getAppContext(), detail)
                                                    Main.getFacebook()?.logValidatedPurchaseEvent(MainApplication.getAppContext(), detail)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Reached after every validated match is handled, and also when none
                        // match.
                        stopService()
                    } else {
                        stopService()
                    }
                } else {
                    stopService()
                }
            } catch (e : Exception) {
                stopService()
            }
        } )) {
            stopService()
            //Failed current item
        }
    }

    /**
     * Funnel for every end of the run: it releases billing first, then asks the system to stop
     * this service.
     */
    private fun stopService() {
        mGoogleBilling?.dispose()
        stopSelf()
    }

    // We're being destroyed. It's important to dispose of the helper here!
    override fun onDestroy() {
        // Disposes again here because the system can destroy the service without stopService
        // having run.
        super.onDestroy()
        // Very important:
        mGoogleBilling?.dispose()
        mGoogleBilling = null
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
