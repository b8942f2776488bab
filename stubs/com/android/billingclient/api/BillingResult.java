// Part of the billing stand-in (see BillingClient): it answers unpaid.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int _responseCode) {
        responseCode = _responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
