package de.welsatra.leitstellenspiel.v2;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

/**
 * Billing SKU details, rebuilt from their original JSON, together with the number of coins the
 * server product grants.
 */
public class SkuDetailWithQuantity extends SkuDetails {
    private final int quantity;

    public SkuDetailWithQuantity(String jsonSkuDetails, int quantity) throws JSONException {
        super(jsonSkuDetails);
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }
}
