// Stand-in for Play Billing's BillingFlowParams (Play Billing needs the Play Store): the SKU to buy.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;
    private boolean isOfferPersonalized;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /**
         * Stored but never read here; launchBillingFlow in this stub ignores it.
         */
        public Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            params.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
