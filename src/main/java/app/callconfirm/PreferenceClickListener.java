/*
 * Handles preference clicks, with kind choosing the action: kind 0 treats the target as an
 * Activity and shows a permission dialog when the editor check passes, and any other kind treats
 * it as a CallSettingsFragment and starts a billing flow. Both paths return true, reporting the
 * click as handled.
 */
package app.callconfirm;

import android.app.Activity;
import android.preference.Preference;

import dialogs.DialogBuilder;

import pt.caldalin.callconfirmation.R;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final Object target;

    public PreferenceClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Activity activity;
        switch (this.kind) {
            case 0:
                activity = (Activity) this.target;
                // No dialog is shown when the permission editor is unavailable, but the click
                // still counts as handled.
                if (CallSettings.isMiuiPermissionEditorAvailable(activity)) {
                    DialogBuilder builder = new DialogBuilder(activity);
                    builder.params.title = builder.params.context.getText(R.string.permission_view_miui);
                    DialogClickListener dialogClickListener = new DialogClickListener(activity);
                    builder.params.positiveButtonText = builder.params.context.getText(R.string.action_settings);
                    builder.params.positiveButtonListener = dialogClickListener;
                    builder.params.message = builder.params.context.getText(R.string.action_skip);
                    builder.params.iconId = R.drawable.ic_miui_permissions;
                    builder.create().show();
                }
                return true;
            default:
                CallSettingsFragment callSettingsFragment = (CallSettingsFragment) this.target;
                // The billing flow starts only once flowParams is set.
                if (callSettingsFragment.flowParams != null) {
                    callSettingsFragment
                        .billingClient.launchBillingFlow(callSettingsFragment.getActivity(), callSettingsFragment.flowParams).getResponseCode();
                }
                return true;
        }
    }
}
