package app.callconfirm;

import android.app.Activity;
import android.preference.Preference;

import pt.caldalin.callconfirmation.R;

/**
 * For kind 0 the target must be an Activity; for any other kind it must be a CallSettingsFragment.
 */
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
                // The dialog appears only where the permission editor activity resolves; the click
                // is consumed either way.
                if (CallSettings.isMiuiPermissionEditorAvailable(activity)) {
                    dialogs.DialogBuilder mInfo = new dialogs.DialogBuilder(activity);
                    ((support.DialogParams) mInfo.params).title = ((support.DialogParams) mInfo.params).context.getText(R.string.permission_view_miui);
                    DialogClickListener dialogClickListener = new DialogClickListener(activity);
                    ((support.DialogParams) mInfo.params).positiveButtonText = ((support.DialogParams) mInfo.params).context.getText(R.string.action_settings);
                    ((support.DialogParams) mInfo.params).positiveButtonListener = dialogClickListener;
                    ((support.DialogParams) mInfo.params).message = ((support.DialogParams) mInfo.params).context.getText(R.string.action_skip);
                    ((support.DialogParams) mInfo.params).iconId = R.drawable.ic_miui_permissions;
                    mInfo.create().show();
                }
                return true;
            default:
                CallSettingsFragment callSettingsFragment = (CallSettingsFragment) this.target;
                // The billing flow launches only after flowParams are loaded; the response code is
                // discarded.
                if (callSettingsFragment.flowParams != null) {
                    callSettingsFragment
                        .billingClient.launchBillingFlow(callSettingsFragment.getActivity(), callSettingsFragment.flowParams).getResponseCode();
                }
                return true;
        }
    }
}
