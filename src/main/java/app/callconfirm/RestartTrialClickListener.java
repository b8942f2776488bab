/*
 * Preference click handler that calls storeExpiry with an empty string and then posts postAction,
 * a fragment that is also a Runnable, to the fragment's handler. It returns true to mark the click
 * handled.
 */
package app.callconfirm;

import android.preference.Preference;

/**
 * Click on the expired trial summary: restarts the trial and the countdown.
 */
public final class RestartTrialClickListener implements Preference.OnPreferenceClickListener {
    public final CallSettingsFragment fragment;
    public final CallSettingsFragment postAction;

    public RestartTrialClickListener(CallSettingsFragment _fragment, CallSettingsFragment _postAction) {
        fragment = _fragment;
        postAction = _postAction;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        CallSettingsFragment fr = fragment;
        CallSettings.storeExpiry(fr.getContext(), "");
        // Posting queues postAction to run on the handler after this click returns, not during it.
        fr.handler.post(postAction);
        return true;
    }
}
