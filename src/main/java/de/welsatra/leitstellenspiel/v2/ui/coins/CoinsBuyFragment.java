/*
 * Buy tab that lists coin products, buys them and hands each purchase to the server. The server's
 * product list arrives first and is stored before the billing connection starts. When setup
 * succeeds, the inventory is queried with those products and becomes the list's rows, and tapping
 * a row's price launches the purchase. A successful purchase update is sent to the server together
 * with the store details of each purchase. Only purchases whose order id comes back as validated
 * are consumed and reported to the tracking SDKs. The billing client lives from onCreateView to
 * onDestroyView, and late callbacks check whether it is still set.
 */
package de.welsatra.leitstellenspiel.v2.ui.coins;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.Response;

import de.welsatra.leitstellenspiel.v2.InAppUtils.GoogleBilling;
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory;
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnBillingSetupFinishedListener;
import de.welsatra.leitstellenspiel.v2.InAppUtils.ServerProduct;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.MainApplication;
import de.welsatra.leitstellenspiel.v2.ProductSaleType;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.SDKs.AppsFlyerImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.FacebookImpl;
import de.welsatra.leitstellenspiel.v2.utils.ShopWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buy tab: the server's products that billing knows, with their store prices. A bought purchase is
 * sent to the server and consumed only when the server lists its order id as validated.
 */
public class CoinsBuyFragment extends Fragment {

    /**
     * Null after onDestroyView; the products callback and the validation loop check for null
     * before they use it.
     */
    private GoogleBilling mGoogleBilling;
    /**
     * Server products keyed by product id, set by the products response before the connection
     * starts and read by setup, binding and the billing flow.
     */
    private Map<String, ServerProduct> mProducts;
    /**
     * Last inventory billing delivered; the store details of a purchase are looked up in it before
     * validation.
     */
    private Inventory mInventory;
    /**
     * Backing list of the adapter; it is refilled in place, so the adapter always reads the
     * current rows.
     */
    private final List<SkuDetails> mSkuDetails = new ArrayList<>();
    private ProgressBar mSpinner;

    /**
     * Answers the purchase validation request. Subclasses handle the response; the purchases sent
     * travel along in mCurrentPurchase.
     */
    public static abstract class ValidationListener implements Response.Listener<String>, Response.ErrorListener {
        protected Purchase[] mCurrentPurchase;

        public ValidationListener(Purchase[] currentPurchase) {
            this.mCurrentPurchase = currentPurchase;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_coins_buy, container, false);

        mSpinner = root.findViewById(R.id.coins_buy_progress);
        RecyclerView list = root.findViewById(R.id.coins_buy_item_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is a field that already exists at this point, so it is attached before any
        // data and shows zero rows until the inventory arrives.
        list.setAdapter(mAdapter);

        mGoogleBilling = new GoogleBilling(getContext(),
                (result, purchases) -> {
                    // Any other response code, or a null list, is ignored, so nothing is sent to
                    // the server.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        verifyDeveloperPayload(purchases.toArray(new Purchase[0]));
                    }
                },
                onBillingSetupFinishedListener,
                (inventory, success) -> {
                    // A null inventory keeps the previous rows and leaves the spinner showing.
                    if (inventory == null) return;
                    mInventory = inventory;
                    // Server order; products billing has no details for are left out.
                    mSkuDetails.clear();
                    for (String productId : mProducts.keySet()) {
                        SkuDetails details = inventory.getSkuDetails(productId);
                        if (details != null) mSkuDetails.add(details);
                    }
                    mAdapter.notifyDataSetChanged();
                    mSpinner.setVisibility(View.GONE);
                },
                null);

        // The products must be stored before billing connects, because the setup callback queries
        // the inventory with them. On an error the spinner stays.
        ShopWorker.getInstance().requestMobileProducts(getContext(), (result, error) -> {
            // A null mGoogleBilling means the view was destroyed before the products arrived, so
            // billing is not started.
            if (error != null || result == null || mGoogleBilling == null) return;

            // The "products" entry is cast unchecked to a map keyed by product id; a wrong type
            // only fails later, when it is read.
            @SuppressWarnings("unchecked")
            Map<String, ServerProduct> products = (Map<String, ServerProduct>) result.get("products");
            mProducts = products;
            mGoogleBilling.startConnection();
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposed before being nulled, so the billing connection is released and later callbacks
        // see null.
        mGoogleBilling.dispose();
        mGoogleBilling = null;
    }

    private final OnBillingSetupFinishedListener onBillingSetupFinishedListener = new OnBillingSetupFinishedListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // A null or failed setup result skips the query, so the list stays empty and the
            // spinner stays visible.
            if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mGoogleBilling.queryInventory(mProducts);
            }
        }
    };

    private void launchBillingFlow(SkuDetails sku) {
        // The personalized-offer flag comes from the server product. The lookup finds it because
        // every row's SKU was taken from mProducts' keys.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .setIsOfferPersonalized(mProducts.get(sku.getSku()).getIndividualOffer())
                .build();
        mGoogleBilling.launchBillingFlow(getActivity(), flowParams);
    }

    private void verifyDeveloperPayload(final Purchase[] purchases) {
        final Context context = MainApplication.getAppContext();
        final ShopWorker shopWorker = ShopWorker.getInstance();
        // A negative id means no user is known; the purchases are neither sent nor consumed.
        long userId = shopWorker.getUserId(context);
        if (userId < 0) return;

        // One SkuDetails per purchase, in the same order.
        final SkuDetails[] details = new SkuDetails[purchases.length];
        for (int i = 0; i < purchases.length; i++) {
            // details[i] belongs to purchases[i], so the tracking calls below can use the same
            // index j as the matching purchase.
            details[i] = shopWorker.getDetails(purchases[i], mInventory);
        }

        shopWorker.verifyDeveloperPayload(context, purchases, details, userId, (result, error) -> {
            if (error != null || result == null) return;

            try {
                // The reply body sits under RESPONSE_STRING_KEY. A missing validated_transactions
                // key throws, the catch swallows it, and nothing is consumed. The other two keys
                // are optional, and optString gives "" when the message is missing, so no toast is
                // shown.
                JSONObject json = new JSONObject((String) result.get(ShopWorker.RESPONSE_STRING_KEY));
                JSONArray validated = json.getJSONArray("validated_transactions");
                JSONArray pending = json.optJSONArray("pending_transactions");
                String message = json.optString("custom_message");

                if (pending != null && pending.length() > 0) {
                    Toast.makeText(context, R.string.Market_PurchasePending_ToastText, Toast.LENGTH_SHORT).show();
                }
                if (!message.isEmpty()) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }

                // Purchases the server did not list stay owned, so the retry service sends them
                // again later.
                for (int i = 0; i < validated.length(); i++) {
                    // Each validated id is compared with every purchase's order id. For example,
                    // validated ["A"] with purchases A and B consumes only A. An id listed twice
                    // is consumed and tracked twice.
                    for (int j = 0; j < purchases.length; j++) {
                        if (mGoogleBilling != null && validated.getString(i).equals(purchases[j].getOrderId())) {
                            mGoogleBilling.consumeAsync(ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchases[j].getPurchaseToken())
                                    .build());

                            // Tracking happens only for consumed purchases, each with the details
                            // stored at its own index.
                            AppsFlyerImpl.trackPurchase(context, details[j]);
                            FacebookImpl facebook = Main.getFacebook();
                            if (facebook != null) facebook.logValidatedPurchaseEvent(context, details[j]);
                        }
                    }
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * One row per entry in mSkuDetails, built from a plain ViewHolder whose views are looked up on
     * each bind.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coins_buy_item, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final SkuDetails details = mSkuDetails.get(position);
            // The SKU is always a key of mProducts because rows are built only from its keys; a
            // null sale type shows an empty label.
            ProductSaleType saleType = mProducts.get(details.getSku()).getSaleType();
            View itemView = holder.itemView;

            ((TextView) itemView.findViewById(R.id.itemSaleType)).setText(saleType != null ? saleType.localizedSaleType(itemView.getContext()) : "");
            // Drops the app name billing puts in brackets, e.g. "500 Coins (Game)".
            ((TextView) itemView.findViewById(R.id.itemTitle)).setText(details.getTitle().replaceAll("\\(.*\\)", ""));
            // The regex is greedy, so everything from the first "(" to the last ")" is removed.
            TextView price = itemView.findViewById(R.id.itemPrice);
            // The price text is the store's formatted price string, shown as billing returns it.
            price.setText(details.getPrice());
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchBillingFlow(details);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero until the first inventory fills mSkuDetails.
            return mSkuDetails.size();
        }
    };
}
