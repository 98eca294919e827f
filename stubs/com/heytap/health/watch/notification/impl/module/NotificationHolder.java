/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The notification config: the default white list
 * and the message apps. */
package com.heytap.health.watch.notification.impl.module;

import java.util.List;

public class NotificationHolder {
    public static final NotificationHolder INSTANCE = new NotificationHolder();
    public final Config config = new Config();

    public Config getMConfig() {
        return config;
    }

    public List<String> mms() {
        return List.of("com.android.mms");
    }

    public static class Config {
        public List<String> getWhiteList() {
            return List.of("com.tencent.mm", "com.android.mms");
        }
    }
}
