// Part of the billing stand-in (see BillingClient): it answers unpaid.
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, java.util.List<SkuDetails> details);
}
