// Stand-in for the text input layout's end-icon part: only the end icon view g.
package com.google.android.material.textfield;

import android.view.View;

public class EndIconLayout {
    public View g;
}
