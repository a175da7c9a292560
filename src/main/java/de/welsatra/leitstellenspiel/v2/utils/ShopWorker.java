/*
 * Shared helper for the coin shop that talks to the game server through Volley.
 * verifyDeveloperPayload posts Google Play purchases as JSON for server validation.
 * requestMobileProducts fetches the product catalog with the session cookie, and parseJSON turns
 * it into product and recommendation collections. Results and errors reach the caller
 * asynchronously through a CallbackInterface. The boolean each request method returns says only
 * whether a request was queued.
 */
package de.welsatra.leitstellenspiel.v2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.welsatra.leitstellenspiel.v2.BrokenRequestException;
import de.welsatra.leitstellenspiel.v2.CallbackInterface;
import de.welsatra.leitstellenspiel.v2.EnabledFeatures;
import de.welsatra.leitstellenspiel.v2.InAppUtils.GoogleBilling;
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory;
import de.welsatra.leitstellenspiel.v2.InAppUtils.ServerProduct;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.SessionIdException;
import de.welsatra.leitstellenspiel.v2.URLBuilder;
import de.welsatra.leitstellenspiel.v2.WebViewHelper;
import de.welsatra.leitstellenspiel.v2.ui.coins.CoinsBuyFragment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopWorker {

    GoogleBilling mGoogleBilling = null;

    private static ShopWorker instance;

    private final String TAG = "ShopWorker";

    public static final String RESPONSE_STRING_KEY = "RESPONSE_STRING_KEY";
    public static final String RESPONSE_PURCHASE_KEY = "RESPONSE_PURCHASE_KEY";

    /**
     * Created lazily on the first call and then reused.
     */
    public static ShopWorker getInstance() {
        if (instance == null)
            instance = new ShopWorker();
        return instance;
    }

    /**
     * Returns -1 when no user id has been stored.
     */
    public long getUserId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.main_sharedpref), Context.MODE_PRIVATE);

        if(sharedPref == null)
            return -1;

        return sharedPref.getLong("user_id", -1);
    }

    /**
     * Looks up only the first SKU of the purchase; an empty list or a failed lookup is logged and
     * yields null.
     */
    public SkuDetails getDetails(Purchase purchase, Inventory inventory) {
        SkuDetails result = null;
        try {
            result = inventory.getSkuDetails(purchase.getSkus().get(0));
        }catch (Exception e) {
            Log.e(TAG, "Can't resolve SkuDetails", e);
        }

        return result;
    }

    /**
     * skus is read in parallel with p: skus[i] prices p[i], and skus may be null, shorter, or hold
     * nulls, in which case price fields are left out.
     */
    public boolean verifyDeveloperPayload(Context context, Purchase[] p, SkuDetails[] skus, long userId, CallbackInterface<Map<String, Object>> callback) {
        String url = URLBuilder.GetDomain(context) + context.getString(R.string.url_purchase);

        JSONObject json = new JSONObject();
        JSONArray purchases = new JSONArray();
        // A new request queue is created for each call.
        final RequestQueue queue = Volley.newRequestQueue(context);

        for (int i = 0; i < p.length; i++) {
            Purchase purchase = p[i];

            // Only the first SKU of each purchase is sent as product_id.
            String productId = purchase.getSkus().get(0);

            JSONObject jsonProduct = new JSONObject();

            try
            {
                jsonProduct.put("token", purchase.getPurchaseToken());
                jsonProduct.put("product_id", productId);

                if(skus != null && i < skus.length && skus[i] != null)
                {
                    // Converts micros to units, e.g. 1990000 micros becomes 1.99 and is sent as
                    // the URL-encoded string "1.99".
                    jsonProduct.put("price", URLEncoder.encode(skus[i].getPriceAmountMicros()/1000000d + "", StandardCharsets.UTF_8.name()));
                    jsonProduct.put("iso_currency_code", URLEncoder.encode(skus[i].getPriceCurrencyCode()+"", StandardCharsets.UTF_8.name()));
                }
            }
            catch (Exception e1) {
                // A failure on any purchase aborts the whole call before anything is sent.
                return false;
            }

            purchases.put(jsonProduct);
        }

        try {
            json.put("package_id", "de.welsatra.leitstellenspiel.v2");
            // The numeric user id is sent as a string.
            json.put("user_id", userId+"");
            json.put("purchases", purchases);
        } catch (Exception e) {
            return false;
        }

        // One listener handles both the response and the error of the request
        CoinsBuyFragment.ValidationListener validationListener = new CoinsBuyFragment.ValidationListener(p) {
            @Override
            public void onResponse(String response) {
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put(RESPONSE_STRING_KEY, response);
                hashMap.put(RESPONSE_PURCHASE_KEY, mCurrentPurchase);
                // On success the map carries the raw response under RESPONSE_STRING_KEY and the
                // purchase under RESPONSE_PURCHASE_KEY; on error the map is null.
                callback.callback(hashMap, null);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.callback(null, error);
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, validationListener, validationListener) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", WebViewHelper.getCustomUserAgent(context));

                return headers;
            }

            public byte[] getBody(){
                try {
                    // The JSON built above is sent as the UTF-8 request body.
                    return json.toString().getBytes(StandardCharsets.UTF_8);
                } catch (Exception uee) {
                    return null;
                }
            }

            public String getBodyContentType(){
                return "application/json; charset=utf-8";
            }
        };


        queue.add(stringRequest);

        // True only means the request was queued; the validation result arrives later through the
        // callback.
        return true;
    }

    public boolean requestMobileProducts(Context context, CallbackInterface<Map<String, Object>> callback) {
        final RequestQueue queue = Volley.newRequestQueue(context);

        final String sessionId = EnabledFeatures.sessionId;
        // With an empty session id, no request is made and the callback gets a SessionIdException
        // at once.
        if ("".equals(sessionId)) {
            callback.callback(null, new SessionIdException());
            return false;
        }

        StringRequest request = new StringRequest(Request.Method.GET, URLBuilder.GetProducts(context), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseJSON(response, callback);
                // The per-call queue is stopped once the response has been handled.
                queue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // The Volley error is replaced by a BrokenRequestException, so the caller never
                // sees its details.
                callback.callback(null, new BrokenRequestException());
            }
        }) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> sessionHeaders = new HashMap<String, String>();
                // The session id is sent as a cookie, since the product endpoint depends on the
                // logged-in session.
                sessionHeaders.put("Cookie", "_session_id=" + sessionId);
                sessionHeaders.put("User-agent", WebViewHelper.getCustomUserAgent(context));

                return sessionHeaders;
            }
        };

        // Caching is disabled so every call fetches the current catalog.
        request.setShouldCache(false);
        queue.add(request);

        return true;
    }

    private void parseJSON(String jsonString, CallbackInterface<Map<String, Object>> callback) {
        try
        {
            // LinkedHashMap keeps the server's product order; a repeated identifier replaces the
            // earlier product but keeps its position.
            Map<String, ServerProduct> products = new LinkedHashMap<>();
            ArrayList<String> recommendedSalePackages = new ArrayList<>();
            ArrayList<String> recommendedRegularPackages = new ArrayList<>();

            JSONObject mainJson = new JSONObject(jsonString);
            // If any of the three arrays is missing, the outer catch only logs and the callback is
            // never called.
            JSONArray recommendedSalePackagesJSON = mainJson.getJSONArray("recommended_sale_packages");
            JSONArray recommendedRegularPackagesJSON = mainJson.getJSONArray("recommended_regular_packages");
            JSONArray productsJSON = mainJson.getJSONArray("products");

            // A product that fails to parse is logged and skipped; the remaining products are
            // still returned.
            for(int i = 0; i < productsJSON.length(); i++) {
                try {
                    JSONObject product = productsJSON.getJSONObject(i);
                    ServerProduct newProduct = new ServerProduct(product);
                    products.put(newProduct.getIdentifier(), newProduct);
                }catch (Exception ex) {
                    Log.e(TAG, "Couldn't load product" + jsonString, ex);
                }
            }

            for(int i = 0; i < recommendedSalePackagesJSON.length(); i++) {
                try {
                    recommendedSalePackages.add(recommendedSalePackagesJSON.getString(i));
                }catch (Exception ex) {
                    Log.e(TAG, "Couldn't load product" + jsonString, ex);
                }
            }

            for(int i = 0; i < recommendedRegularPackagesJSON.length(); i++) {
                try {
                    recommendedRegularPackages.add(recommendedRegularPackagesJSON.getString(i));
                }catch (Exception ex) {
                    Log.e(TAG, "Couldn't load product" + jsonString, ex);
                }
            }

            // The callback receives the products map and both recommendation lists under these
            // three keys.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("products", products);
            result.put("recommended_sale_packages", recommendedSalePackages);
            result.put("recommended_regular_packages", recommendedRegularPackages);

            callback.callback(result, null);
        }catch (Exception ex)
        {
            // Parse failures reach the caller only as a missing callback, not as an error.
            Log.e(TAG, "Couldn't load any products" + jsonString, ex);
        }
    }
}
