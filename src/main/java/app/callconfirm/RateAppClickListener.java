package app.callconfirm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class RateAppClickListener implements DialogInterface.OnClickListener {

    public final CallSettingsFragment fragment;
    public final Context context;

    public RateAppClickListener(CallSettingsFragment _fragment, Context _context) {
        fragment = _fragment;
        context = _context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Context c = context;
        // The package name comes from the stored context, so the listing shown is this app's.
        intent.setData(Uri.parse("market://details?id=" + c.getPackageName()));
        CallSettings.scheduleAutoReset(c);
        fragment.startActivity(intent);
    }
}
