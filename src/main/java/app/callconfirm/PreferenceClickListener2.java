package app.callconfirm;

import android.preference.Preference;

public final class PreferenceClickListener2 implements Preference.OnPreferenceClickListener {
    public final CallSettingsFragment fragment;
    public final CallSettingsFragment postAction;

    public PreferenceClickListener2(CallSettingsFragment _fragment, CallSettingsFragment _postAction) {
        fragment = _fragment;
        postAction = _postAction;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        CallSettingsFragment fr = fragment;
        // Stores an empty expiry, then runs postAction later on the fragment's handler, after this
        // click returns.
        CallSettings.storeExpiry(fr.getContext(), "");
        fr.handler.post(postAction);
        // true marks the click as handled.
        return true;
    }
}
