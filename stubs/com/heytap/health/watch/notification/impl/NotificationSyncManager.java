/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). Sends the notification policy to the active device
 * (the module's id 9); true when it was sent. */
package com.heytap.health.watch.notification.impl;

import com.heytap.health.devicemanager.client.DMHeytap;

public class NotificationSyncManager {
    public boolean syncPolicy() {
        return DMHeytap.managerApi.getCurrActiveDevice() != null;
    }
}
