// Part of the billing stand-in (see BillingClient): it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    public final List<String> skus;
    public final String type;

    private SkuDetailsParams(List<String> _skus, String _type) {
        skus = _skus;
        type = _type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> skus;
        private String type;

        public Builder setSkusList(List<String> _skus) {
            skus = _skus;
            return this;
        }

        public Builder setType(String _type) {
            type = _type;
            return this;
        }

        /**
         * Builds with type or list unset; the library's build throws then.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
