/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). A phone notification as the host's listener
 * hands it on: the system's row (origin), its importance and the app's name. */
package com.heytap.health.watch.commonnotification;

import android.service.notification.StatusBarNotification;

public class HostNotification {
    private final StatusBarNotification origin;
    private final int importance;
    private final String appName;

    public HostNotification(StatusBarNotification origin, int importance, String appName) {
        this.origin = origin;
        this.importance = importance;
        this.appName = appName;
    }

    public int getImportance() {
        return importance;
    }

    public StatusBarNotification getOrigin() {
        return origin;
    }

    public String getAppName() {
        return appName;
    }
}
