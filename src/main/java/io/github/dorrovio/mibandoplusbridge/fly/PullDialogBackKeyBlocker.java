/*
 * Consumes the back key for the pull dialog so it stays open; every other key goes to the dialog's
 * default handling.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class PullDialogBackKeyBlocker implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
