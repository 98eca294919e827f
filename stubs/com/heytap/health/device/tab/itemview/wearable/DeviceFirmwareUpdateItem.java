/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The firmware update row. */
package com.heytap.health.device.tab.itemview.wearable;

import android.content.Context;

import kotlin.Unit;

public class DeviceFirmwareUpdateItem extends BaseWearableItem {
    public DeviceFirmwareUpdateItem(Context context, String mac) {
        super(context, mac);
    }

    public void itemClick() {
        clicks++;
    }

    public void initData(Unit data) {
        bind();
    }
}
