/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The notification settings the host keeps: named
 * switches (main_switch, screen_on_push; on until set) and each app's switch. The module hooks
 * setPackageSwitchStatus (its id 13). */
package com.heytap.health.watch.notification.impl.whitelist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationRoomHolder {
    public static final NotificationRoomHolder INSTANCE = new NotificationRoomHolder();
    public final Map<String, Boolean> switches = new ConcurrentHashMap<>();
    public final List<App> apps = new ArrayList<>();

    public boolean getPackageSwitchStatus(String name) {
        return switches.getOrDefault(name, true);
    }

    public void setPackageSwitchStatus(String name, boolean on) {
        switches.put(name, on);
    }

    public List<App> queryAll() {
        return new ArrayList<>(apps);
    }

    /** One app's switch. */
    public static class App {
        private final String packageName;
        private final boolean open;

        public App(String packageName, boolean open) {
            this.packageName = packageName;
            this.open = open;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isOpen() {
            return open;
        }
    }
}
