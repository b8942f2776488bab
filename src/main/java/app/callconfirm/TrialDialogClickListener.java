package app.callconfirm;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Buttons of the trial and expired dialogs: 0 remind me later, 1 no thanks, 2 the trial
 * dialog's OK.
 *
 * kind selects both the action and what target must be: a Context for 0 and 1, a CallSettingsFragment
 * otherwise.
 */
public final class TrialDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public TrialDialogClickListener(Object _target, int _kind) {
        kind = _kind;
        target = _target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (kind) {
            case 0:
                // Seconds, not milliseconds: 1,000,000,000 plus one year gives 1,031,557,600.
                long now=System.currentTimeMillis()/1000L;
                // 365.25 days in seconds
                CallSettings.setAutoTime((Context)target, now+31557600L);
                break;
            case 1:
                CallSettings.scheduleAutoReset((Context)target);
                break;
            default:
                // Any kind other than 0 or 1 sets the "fr" flag to true.
                CallSettings.putFlag(((CallSettingsFragment)target).getContext(), "fr", true);
                break;
        }
    }
}
