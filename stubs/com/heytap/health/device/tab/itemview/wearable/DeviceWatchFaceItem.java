/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The watch-face row: a click arrives as an event. */
package com.heytap.health.device.tab.itemview.wearable;

import android.content.Context;

import com.heytap.health.device.flexadapter.refresh.EventType;

import java.util.Map;

public class DeviceWatchFaceItem extends BaseWearableItem {
    public DeviceWatchFaceItem(Context context, String mac) {
        super(context, mac);
    }

    /** True when the event was taken. */
    public boolean interceptEvent(EventType event) {
        if (event == EventType.CLICK) clicks++;
        return false;
    }

    public void initData(Map<String, Object> data) {
        bind();
    }

    public void initView() {
        bind();
    }
}
