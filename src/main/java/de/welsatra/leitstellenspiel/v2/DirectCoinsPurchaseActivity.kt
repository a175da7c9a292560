/*
 * Shows a popup that offers one coin package big enough to cover the coins the player is missing,
 * and handles buying it through Google Play Billing. The steps run in order: onCreate asks
 * ShopWorker for the server product list, and only then opens the billing connection. A successful
 * setup queries the inventory for those products, and findBestOffer picks the offer to show.
 * Tapping the price starts the billing flow. An updated purchase is checked with the server,
 * consumed and then tracked. Fields carry state between these callbacks: mProducts feeds the
 * inventory query and the offer choice, and mInventory, set during the choice, is later read by
 * payload verification.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Html
import android.view.MotionEvent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import de.welsatra.leitstellenspiel.v2.InAppUtils.GoogleBilling
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnBillingSetupFinishedListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnConsumeResponseListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnPurchasesUpdatedListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnQueryInventoryFinishedListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.ServerProduct
import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity
import de.welsatra.leitstellenspiel.v2.SDKs.AppsFlyerImpl
import de.welsatra.leitstellenspiel.v2.utils.ShopWorker

import org.json.JSONArray
import org.json.JSONObject

class DirectCoinsPurchaseActivity : LocalizableActivity() {

    /**
     * -1 means no value has been restored yet, so onCreate falls back to the intent extra, whose
     * own default is 0.
     */
    private var missingAmountOfCoins = -1

    private var mGoogleBilling: GoogleBilling? = null
    /**
     * Server products keyed by SKU; the inventory query, the offer choice and the
     * personalised-offer flag all look products up here.
     */
    private var mProducts: Map<String, ServerProduct>? = null
    /**
     * SKU strings the server recommends; findBestOffer uses them only to decide which group of
     * offers to try first.
     */
    private var mRecommendedSaleProducts: MutableList<String>? = null
    private var mRecommendedRegularProducts: MutableList<String>? = null
    /**
     * Set by findBestOffer and later passed to ShopWorker.getDetails when a purchase is verified.
     */
    private var mInventory: Inventory? = null

    private var mContainerView: LinearLayoutCompat? = null
    private var mSpinner: ProgressBar? = null
    private var mCloseButton: Button? = null
    private var mMainTitle: TextView? = null
    private var mPackageTitle: AppCompatTextView? = null
    private var mItemTitle: AppCompatTextView? = null
    private var mItemPriceButton: Button? = null
    private var mGoToShopButton: Button? = null

    /**
     * Stays null until the inventory query finishes, so an early tap on the price button only
     * closes the popup.
     */
    private var mChosenSku: SkuDetails? = null

    /**
     * true shows the package title, item title and price button and hides the spinner; false does
     * the reverse. The main title and the shop and close buttons are never toggled.
     */
    private fun toggleVisibility(visibility: Boolean) {
        val spinnerVisibility = if (visibility) ProgressBar.GONE else ProgressBar.VISIBLE
        val contentVisibility = if (visibility) ProgressBar.VISIBLE else ProgressBar.GONE

        mPackageTitle?.visibility = contentVisibility
        mItemTitle?.visibility = contentVisibility
        mItemPriceButton?.visibility = contentVisibility

        mSpinner?.visibility = spinnerVisibility
    }

    // A touch outside the popup container closes the popup
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // If the container is not found, the Rect stays empty and contains() returns false, so any
        // touch closes the popup.
        val outRect = Rect()
        val view = findViewById<LinearLayoutCompat>(R.id.containerView)

        view?.getHitRect(outRect)
        if (ev != null) {
            if (!outRect.contains(ev.x.toInt(), ev.y.toInt())) {
                finish()
                return true
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direct_coins_purchase)

        // The saved value wins over the intent extra, so a recreated activity keeps the amount it
        // started with.
        if (savedInstanceState != null) {
            missingAmountOfCoins = savedInstanceState.getInt("missingAmountOfCoins", -1)
        }

        if (missingAmountOfCoins == -1) {
            missingAmountOfCoins = intent.getIntExtra("missingAmountOfCoins", 0)
        }

        mContainerView = findViewById(R.id.containerView)

        mSpinner = findViewById(R.id.direct_coins_popup_spinner)

        mCloseButton = findViewById(R.id.closeButton)
        mCloseButton?.setOnClickListener {
            finish()
        }

        mMainTitle = findViewById(R.id.mainTitle)
        mMainTitle?.let {
            // %d uses the default locale's digits; the resource string is passed through
            // Html.fromHtml so any markup in it is applied.
            val formattedCoinString = String.format("%d", missingAmountOfCoins)
            it.text = Html.fromHtml(resources.getString(R.string.DirectCoinsPurchase_MissingAmount, formattedCoinString))
        }

        mPackageTitle = findViewById(R.id.packageTitle)
        mPackageTitle?.text = getString(R.string.DirectCoinsPurchase_PackageTitle)

        mItemTitle = findViewById(R.id.itemTitle)

        mItemPriceButton = findViewById(R.id.itemPrice)
        mItemPriceButton?.setOnClickListener {
            launchBillingFlow()
        }

        mItemTitle?.text = ""
        mItemPriceButton?.text = ""
        // The item stays disabled and empty, behind the spinner, until an offer has been chosen.
        mItemTitle?.isEnabled = false

        mGoToShopButton = findViewById(R.id.goToShopButton)
        mGoToShopButton?.text = getString(R.string.DirectCoinsPurchase_GoToShopText)
        mGoToShopButton?.setOnClickListener {
            val resultIntent = Intent()
            // Tells the caller to open the full shop instead; the "shopNotAvailable" path uses the
            // same RESULT_OK code with a different extra.
            resultIntent.putExtra("shouldOpenShop", true)
            setResult(RESULT_OK, resultIntent)

            finish()
        }

        // Starts on the spinner; only onQueryInventoryFinishedListener switches to the content.
        toggleVisibility(false)

        mGoogleBilling = GoogleBilling(
            this,
            onPurchasesUpdated,
            onBillingSetupFinishedListener,
            onQueryInventoryFinishedListener,
            onConsumeResponseListener
        )

        // Billing is connected only after this callback stores the products, because the setup
        // listener queries exactly mProducts. An error or null result returns early and leaves the
        // popup on its spinner.
        ShopWorker.getInstance().requestMobileProducts(this) { result, error ->
            if (error != null) {
                return@requestMobileProducts
            }

            try {
                if (result == null) {
                    return@requestMobileProducts
                }

                // If a key is absent or holds another type, the cast throws; the empty catch then
                // skips startConnection, and the spinner stays.
                @Suppress("UNCHECKED_CAST")
                val products = result["products"] as Map<String, ServerProduct>
                @Suppress("UNCHECKED_CAST")
                val recommendedSaleProducts = result["recommended_sale_packages"] as ArrayList<String>
                @Suppress("UNCHECKED_CAST")
                val recommendedRegularProducts = result["recommended_regular_packages"] as ArrayList<String>

                mProducts = products
                mRecommendedSaleProducts = recommendedSaleProducts
                mRecommendedRegularProducts = recommendedRegularProducts

                mGoogleBilling?.startConnection()
            } catch (exception: Exception) {
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Restored in onCreate ahead of the intent extra.
        outState.putInt("missingAmountOfCoins", missingAmountOfCoins)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Setting the field to null turns later mGoogleBilling?. calls in pending callbacks into
        // no-ops.
        mGoogleBilling?.dispose()
        mGoogleBilling = null
    }

    private fun launchBillingFlow() {
        mChosenSku?.let { sku ->
            val flowParams: BillingFlowParams.Builder = BillingFlowParams.newBuilder().setSkuDetails(sku)

            // Marks the purchase as personalised only when the server product for this SKU sets
            // individualOffer.
            mProducts?.let { products ->
                products[sku.sku]?.let { product ->
                    flowParams.setIsOfferPersonalized(product.individualOffer)
                }
            }

            mGoogleBilling?.launchBillingFlow(this, flowParams.build())
        }

        // Called whether or not an offer was chosen or launched, so the popup always closes on
        // this tap.
        finish()
    }

    private val onPurchasesUpdated: OnPurchasesUpdatedListener = OnPurchasesUpdatedListener { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Only the first purchase of the update is verified; any others are ignored here.
            verifyDeveloperPayload(
                purchases[0]
            )
        }
    }

    private fun verifyDeveloperPayload(purchase: Purchase?) {
        if (purchase == null) { return }

        val details = ShopWorker.getInstance().getDetails(purchase, mInventory)
        val userId = ShopWorker.getInstance().getUserId(this)
        val skus = purchase.skus

        // A negative user id or a purchase without SKUs is dropped without contacting the server.
        if (userId < 0 || skus.size < 1) {
            return
        }

        val sku = skus[0]

        ShopWorker.getInstance().verifyDeveloperPayload(this, arrayOf(purchase), arrayOf(details), userId) { result, error ->
            if (error != null) {
                return@verifyDeveloperPayload
            }

            try {
                // A null result closes the popup; an error, by contrast, returns without closing
                // it.
                if (result == null) {
                    finish()
                    return@verifyDeveloperPayload
                }

                val validated = result["RESPONSE_STRING_KEY"] as String?
                val purchaseResult = result["RESPONSE_PURCHASE_KEY"]

                val validatedTransactions = (purchaseResult as? Array<*>)?.filterIsInstance<Purchase>()

                var validatedJa: JSONArray? = null
                var pendingJa: JSONArray? = null
                var msg: String? = null

                if (validated != null) {
                    // getJSONArray and getString throw if a key is missing, which jumps to the
                    // catch, so no toast, consume or tracking happens.
                    val jo = JSONObject(validated)

                    validatedJa = jo.getJSONArray("validated_transactions")
                    jo.getJSONArray("failed_tokens")
                    pendingJa = jo.getJSONArray("pending_transactions")

                    msg = jo.getString("custom_message")
                }

                // Pending purchases only get a notice here; consuming and tracking below still
                // depend on validated transactions.
                if (pendingJa != null && pendingJa.length() > 0) {
                    Toast.makeText(this, R.string.Market_PurchasePending_ToastText, Toast.LENGTH_SHORT).show()
                }

                if (msg != null) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }

                // With nothing validated, the purchase is neither consumed nor tracked.
                if (validatedJa == null || validatedJa.length() == 0) {
                    return@verifyDeveloperPayload
                }

                val billing = mGoogleBilling

                if (billing != null && validatedJa.length() > 0) {
                    // Only the first validated Purchase returned by the server is consumed, and
                    // only if billing is still alive.
                    if (validatedTransactions != null && validatedTransactions.isNotEmpty()) {
                        val params = ConsumeParams.newBuilder()
                            .setPurchaseToken(validatedTransactions[0].purchaseToken)
                            .build()

                        billing.consumeAsync(params)
                    }
                }

                // Tracking runs once validation succeeds, even if billing was disposed and nothing
                // was consumed.
                AppsFlyerImpl.trackPurchase(MainApplication.getAppContext(), details)

                val facebook = Main.getFacebook()
                facebook?.logValidatedPurchaseEvent(MainApplication.getAppContext(), details)
            } catch (e: Exception) {
            }
        }
    }

    private val onBillingSetupFinishedListener: OnBillingSetupFinishedListener = object : OnBillingSetupFinishedListener {
        override fun onBillingSetupFinished(billingResult: BillingResult?) {
            // The inventory query is limited to the SKUs of mProducts, which are loaded before
            // startConnection is called.
            if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                mGoogleBilling?.let { billing ->
                    billing.queryInventory(mProducts)
                }
            } else if (billingResult!!.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                // Reports to the caller that billing is unavailable; response codes other than OK
                // and BILLING_UNAVAILABLE leave the popup on its spinner.
                val resultIntent = Intent()
                resultIntent.putExtra("shopNotAvailable", true)
                setResult(RESULT_OK, resultIntent)

                finish()
            }
        }
    }

    private val onQueryInventoryFinishedListener: OnQueryInventoryFinishedListener = OnQueryInventoryFinishedListener { inventory, _ ->
        if (inventory == null) {
            // A failed inventory query closes the popup without setting a result.
            finish()
            return@OnQueryInventoryFinishedListener
        }

        mChosenSku = findBestOffer(inventory)

        // The regex is greedy, so everything from the first "(" to the last ")" is removed. For
        // example, "500 Coins (Game)" becomes "500 Coins " with a trailing space.
        val title = (mChosenSku?.title ?: "").replace("\\(.*\\)".toRegex(), "")
        val price = mChosenSku?.price ?: ""

        mItemTitle?.text = title
        mItemPriceButton?.text = getString(R.string.DirectCoinsPurchase_BuyButtonText, price)
        mItemTitle?.isEnabled = true

        // The content is shown even when no offer fits; the title and price are then empty.
        toggleVisibility(true)
    }

    private val onConsumeResponseListener = OnConsumeResponseListener { _, _ ->
    }

    // Picks the cheapest offer covering the missing coins, trying in order:
    // recommended sale, any sale, recommended regular, any regular products
    private fun findBestOffer(inv: Inventory): SkuDetails? {
        if (mGoogleBilling == null) {
            return null
        }

        // The list holds only products that the inventory also knows about. A product with no coin
        // count gets -1, so it never covers a missing amount of 0 or more.
        val offers = ArrayList<SkuDetailWithQuantity>()

        mInventory = inv

        val products = mProducts ?: return null

        for (key in products.keys) {
            inv.getSkuDetails(key)?.let { details ->
                val coins = products[key]?.coins ?: -1
                offers.add(SkuDetailWithQuantity(details.originalJson, coins))
            }
        }

        // Sorting by price before filtering makes element 0 the cheapest covering offer. For
        // example, with 500 missing and offers of 400 coins at 990000, 600 at 1990000 and 1200 at
        // 2990000 micros, the 600-coin offer is chosen.
        val saleRecommendedProductsInInventory =
            offers.filter { offer ->
                mRecommendedSaleProducts?.contains(offer.sku) ?: false
            }.sortedBy { offer ->
                offer.priceAmountMicros
            }.filter { offer ->
                offer.quantity >= missingAmountOfCoins
            }

        if (saleRecommendedProductsInInventory.size > 0) {
            return saleRecommendedProductsInInventory[0]
        }

        val saleProductsInInventory =
            offers.filter { offer ->
                val saleType = products[offer.sku]?.saleType
                // A product with no server entry has a null saleType, which is not REGULAR, so it
                // counts as a sale product here.
                saleType != ProductSaleType.REGULAR
            }.sortedBy { offer ->
                offer.priceAmountMicros
            }.filter { offer ->
                offer.quantity >= missingAmountOfCoins
            }

        if (saleProductsInInventory.size > 0) {
            return saleProductsInInventory[0]
        }

        val regularRecommendedProductsInInventory =
            offers.filter { offer ->
                mRecommendedRegularProducts?.contains(offer.sku) ?: false
            }.sortedBy { offer ->
                offer.priceAmountMicros
            }.filter { offer ->
                offer.quantity >= missingAmountOfCoins
            }

        if (regularRecommendedProductsInInventory.size > 0) {
            return regularRecommendedProductsInInventory[0]
        }

        val regularProductsInInventory =
            offers.filter { offer ->
                val saleType = products[offer.sku]?.saleType
                // Only products whose saleType is exactly REGULAR qualify here, so products
                // without a server entry are skipped.
                saleType == ProductSaleType.REGULAR
            }.sortedBy { offer ->
                offer.priceAmountMicros
            }.filter { offer ->
                offer.quantity >= missingAmountOfCoins
            }

        if (regularProductsInInventory.size > 0) {
            return regularProductsInInventory[0]
        }

        // No offer in any group covers the missing coins; the caller then shows an empty title and
        // price.
        return null
    }
}
