/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The host's notification listener: what it hands
 * to its bound devices (relayed). The module hooks notificationPosted and notificationRemoved (its
 * ids 7, 8). */
package com.heytap.health.watch.commonnotification;

import java.util.ArrayList;
import java.util.List;

public class HeytapNotificationListenerService {
    public final List<HostNotification> relayed = new ArrayList<>();

    public void notificationPosted(HostNotification notification) {
        relayed.add(notification);
    }

    public void notificationRemoved(HostNotification notification) {
        relayed.remove(notification);
    }
}
