/*
 * Pairs a billing product's details with a count that can change. The details are fixed at
 * construction, while setQuantity replaces the count as given, with no range check.
 */
package de.welsatra.leitstellenspiel.v2;

import com.android.billingclient.api.ProductDetails;

public class ProductDetailsWithQuantity {
    private final ProductDetails productDetails;
    private int quantity;

    public ProductDetailsWithQuantity(ProductDetails productDetails, int quantity) {
        this.productDetails = productDetails;
        this.quantity = quantity;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
