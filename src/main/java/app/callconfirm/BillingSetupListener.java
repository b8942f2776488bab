/*
 * Reacts to the billing client finishing its connection. On an OK result it asks for the in-app
 * product details of one product id, with the reply going to the fragment's SKU details listener,
 * and it binds the upgrade preference to the fragment's click listener and billing client. Any
 * other result, and a service disconnect, do nothing.
 */
package app.callconfirm;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;

public final class BillingSetupListener implements BillingClientStateListener {

    public final CallSettingsFragment fragment;

    public BillingSetupListener(CallSettingsFragment _fragment) {
        fragment = _fragment;
    }

    private void querySkuDetails(BillingResult responseCode) {
        final CallSettingsFragment fr = fragment;
        int response = responseCode.getResponseCode();
        if (response == BillingClient.BillingResponseCode.OK) {
            ArrayList<String> skuList = new ArrayList<>(1);
            skuList.add("freemium_lic");
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            // The details reply arrives later on fr.skuDetailsListener, so the preference binding
            // below runs right after the request is sent, before any details are known.
            fr.billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), fr.skuDetailsListener);
            CallSettings.bindUpgradePreference(fr.getPreferenceScreen(), fr.getContext(), fr.upgradeClickListener, fr.billingClient);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        querySkuDetails(result);
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
