// Part of the billing stand-in (see BillingClient): it answers unpaid.
// A purchase is made only by a test's own call; the stand-in never makes one.
package com.android.billingclient.api;

public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    public Purchase(String _purchaseToken, int _purchaseState, boolean _acknowledged) {
        purchaseToken = _purchaseToken;
        purchaseState = _purchaseState;
        acknowledged = _acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
