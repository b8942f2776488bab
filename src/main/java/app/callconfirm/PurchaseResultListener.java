/*
 * Receives the billing client's asynchronous replies for the settings fragment and keeps the
 * premium flag, the stored purchase and its acknowledgement in step. A SKU details reply builds
 * the fragment's purchase flow parameters and starts a purchase query through
 * ownedPurchasesListener. A purchases reply or a purchase update stores the first purchase on both
 * the fragment and the ProximityController singleton, writes the premium flag and acknowledges
 * that purchase if it is bought but unacknowledged. An acknowledgement reply schedules the auto
 * reset and refreshes the preferences.
 */
package app.callconfirm;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import pt.caldalin.callconfirmation.R;

/**
 * Sends billing callbacks back to CallSettingsFragment; the premium flag follows only the first
 * purchase in each list.
 */
public final class PurchaseResultListener implements AcknowledgePurchaseResponseListener,
        PurchasesUpdatedListener,
        PurchasesResponseListener,
        SkuDetailsResponseListener {

    public final CallSettingsFragment fragment;

    public PurchaseResultListener(CallSettingsFragment _fragment) {
        fragment = _fragment;
    }

    /**
     * A purchase counts only in the PURCHASED state, so a null or pending purchase leaves premium
     * off.
     */
    private static boolean isPurchased(Purchase purchase) {
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    /**
     * Runs the same way for any acknowledgement result, because billingResult is never read.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        CallSettings.scheduleAutoReset(fragment.getActivity().getApplicationContext());
        fragment.refreshPreferences();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        final CallSettingsFragment fr = fragment;
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            Activity activity = fr.getActivity();
            // The flag is true only when the first purchase is in the PURCHASED state; an empty
            // list writes false.
            CallSettings.putFlag(activity, CallSettings.getCachedString(activity, R.string.settings_premium), !list.isEmpty() && isPurchased(list.get(0)));
            ProximityController.getInstance().purchase = fr.purchase = list.get(0);
            // Only a bought, unacknowledged purchase is acknowledged. The result goes to
            // fr.acknowledgeListener, and the thank-you toast shows at once, before that result
            // arrives.
            if (isPurchased(fr.purchase) && !fr.purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(fr.purchase.getPurchaseToken())
                                .build();
                fr.billingClient.acknowledgePurchase(acknowledgePurchaseParams, fr.acknowledgeListener);
                Toast.makeText(fr.getContext(), R.string.monetiz_thank_you, Toast.LENGTH_LONG).show();
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(fr.getActivity(), R.string.monetiz_cancelled, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(fr.getActivity(), R.string.monetiz_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        final CallSettingsFragment fr = fragment;
        // An empty list stores null, which isPurchased treats as not bought, so the flag below is
        // written false.
        ProximityController.getInstance().purchase = fr.purchase = list.isEmpty()?null:list.get(0);
        Activity activity = fr.getActivity();
        CallSettings.putFlag(activity, CallSettings.getCachedString(activity, R.string.settings_premium), isPurchased(fr.purchase));
        // Unlike the update path, this one checks billingClient for null and shows no toast;
        // updateFreeTrialState runs in every case afterwards.
        if (isPurchased(fr.purchase) && !fr.purchase.isAcknowledged() && fr.billingClient != null) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(fr.purchase.getPurchaseToken())
                            .build();
            fr.billingClient.acknowledgePurchase(acknowledgePurchaseParams, fr.acknowledgeListener);
        }
        fr.updateFreeTrialState();
    }

    @Override
    public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetails) {
        final CallSettingsFragment fr = fragment;
        int response = responseCode.getResponseCode();
        if (response == BillingClient.BillingResponseCode.OK
                && skuDetails != null) {
            // Only the first product's details build the flow parameters. The purchase query is
            // started only from here, after the details have arrived.
            fr.flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build();
            fr.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, fr.ownedPurchasesListener);
        }
    }
}
