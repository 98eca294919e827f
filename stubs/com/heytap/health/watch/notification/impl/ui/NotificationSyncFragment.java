/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The notification sync screen; the module hooks
 * showScreen. */
package com.heytap.health.watch.notification.impl.ui;

public class NotificationSyncFragment {
    public int shown;

    public void showScreen() {
        shown++;
    }
}
