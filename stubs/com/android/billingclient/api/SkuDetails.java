// Part of the billing stand-in (see BillingClient): it answers unpaid.
package com.android.billingclient.api;

public final class SkuDetails {
    public final String sku;
    public final String type;

    public SkuDetails(String _sku, String _type) {
        sku = _sku;
        type = _type;
    }
}
