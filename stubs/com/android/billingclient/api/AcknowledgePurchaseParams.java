// Part of the billing stand-in (see BillingClient): it answers unpaid.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public final String purchaseToken;

    private AcknowledgePurchaseParams(String _purchaseToken) {
        purchaseToken = _purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String _purchaseToken) {
            purchaseToken = _purchaseToken;
            return this;
        }

        /**
         * Accepts a null token; the library's build throws instead.
         */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
