/*
 * Opens the device vendor's permission editor activity for this app when the dialog's positive
 * button is clicked, using the Activity passed to the constructor both for the package name and to
 * start it.
 */
package app.callconfirm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Positive button of the Xiaomi permissions dialog: opens the permission editor that
 * CallSettings.isMiuiPermissionEditorAvailable looks for.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public DialogClickListener(Activity _activity) {
        activity = _activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        // The extra carries this app's own package name, so the editor opens on this app's
        // permissions rather than a list.
        intent.putExtra("extra_pkgname", activity.getPackageName());
        activity.startActivity(intent);
    }
}
