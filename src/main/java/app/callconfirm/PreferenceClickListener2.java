package app.callconfirm;

import android.preference.Preference;

public final class PreferenceClickListener2 implements Preference.OnPreferenceClickListener {
    public final PremiumFragment fragment;
    public final PremiumFragment postAction;

    public PreferenceClickListener2(PremiumFragment _fragment, PremiumFragment _postAction) {
        fragment = _fragment;
        postAction = _postAction;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        PremiumFragment fr = fragment;
        // Stores an empty expiry, then runs postAction later on the fragment's handler, after this
        // click returns.
        BillingUtil.storeExpiry(fr.getContext(), "");
        fr.handler.post(postAction);
        // true marks the click as handled.
        return true;
    }
}
