// Stand-in for the compat view helpers: only the view map that ActionRunnable reads.
package compat;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewSupport {
    public static final WeakHashMap<View, Object> viewMap = new WeakHashMap<>();
}
