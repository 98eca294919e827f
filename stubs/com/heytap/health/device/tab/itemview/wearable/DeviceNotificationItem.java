/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The notifications row, which has a native page. */
package com.heytap.health.device.tab.itemview.wearable;

import android.content.Context;

public class DeviceNotificationItem extends BaseWearableItem {
    public DeviceNotificationItem(Context context, String mac) {
        super(context, mac);
    }

    public void itemClick() {
        clicks++;
    }
}
