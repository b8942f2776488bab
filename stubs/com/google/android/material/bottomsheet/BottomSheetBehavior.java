// Stand-in for the material bottom sheet behavior: its drag helper M, state L and setter C.
package com.google.android.material.bottomsheet;

import drag.DragHelper;

public class BottomSheetBehavior {
    public DragHelper M;
    public int L;

    /** Sets the state. */
    public void C(int state) {
        L = state;
    }
}
