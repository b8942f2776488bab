// Part of the billing stand-in (see BillingClient): it answers unpaid.
package com.android.billingclient.api;

public final class BillingFlowParams {
    public final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails _skuDetails) {
        skuDetails = _skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails _skuDetails) {
            skuDetails = _skuDetails;
            return this;
        }

        /**
         * Accepts missing SKU details, which the library's build rejects.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
