// Stand-in for the fragment transition-end runnable state: container a, view b and signal c.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

public class d_2 {
    public ViewGroup a;
    public View b;
    public CompletionSignal c;
}
