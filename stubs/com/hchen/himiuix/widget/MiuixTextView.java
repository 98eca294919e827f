/*
 * Stand-in for HiMiuiX's com.hchen.himiuix.widget.MiuixTextView (the library isn't served by a registry):
 * a plain TextView with the (Context) constructor the app calls.
 */
package com.hchen.himiuix.widget;

import android.content.Context;
import android.widget.TextView;

public class MiuixTextView extends TextView {
    public MiuixTextView(Context context) {
        super(context);
    }
}
