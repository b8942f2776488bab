// Stand-in for the material text input layout: only its end-icon part c.
package com.google.android.material.textfield;

public class TextInputLayout {
    public EndIconLayout c;
}
