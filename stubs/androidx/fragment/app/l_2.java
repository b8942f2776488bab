// Stand-in for the dialog fragment's dismiss state: the listener S and the dialog a0.
package androidx.fragment.app;

import android.content.DialogInterface;

public class l_2 {
    public DialogInterface.OnDismissListener S;
    public DialogInterface a0;
}
