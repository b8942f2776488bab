package app.callconfirm;

import android.content.Context;
import android.content.DialogInterface;

/**
 * kind selects both the action and what target must be: a Context for 0 and 1, a CallSettingsFragment
 * otherwise.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener2(Object _target, int _kind) {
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
