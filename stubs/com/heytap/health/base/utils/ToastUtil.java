/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). Shows the host's toasts; the module hooks
 * showToast (its id 12). */
package com.heytap.health.base.utils;

import android.widget.Toast;

import com.heytap.health.base.base.GlobalApplicationHolder;

public class ToastUtil {
    public static void showToast(String text) {
        Toast.makeText(GlobalApplicationHolder.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }
}
