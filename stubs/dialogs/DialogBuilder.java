// Stand-in for the compat alert-dialog builder: builds a framework AlertDialog from its params.
package dialogs;

import android.app.AlertDialog;
import android.content.Context;

import support.DialogParams;

public final class DialogBuilder {
    public final DialogParams params;

    public DialogBuilder(Context context) {
        params = new DialogParams(context);
    }

    /**
     * Applies only these params; the compat builder also handles lists and views.
     */
    public AlertDialog create() {
        return new AlertDialog.Builder(params.context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setIcon(params.iconId)
                .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
                .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
                .setNeutralButton(params.neutralButtonText, params.neutralButtonListener)
                .setCancelable(params.cancelable)
                .create();
    }
}
