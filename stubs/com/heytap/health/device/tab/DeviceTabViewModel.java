/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The device tab: mDeviceList holds its rows, the bound
 * devices; setDeviceList (the module's list method), refresh and reset. */
package com.heytap.health.device.tab;

import com.heytap.health.devicemanager.client.DMHeytap;

import java.util.ArrayList;
import java.util.List;

import standin.lsposed.LSPosedHost;

public class DeviceTabViewModel {
    public List<Object> mDeviceList = new ArrayList<>();

    public void setDeviceList(List<Object> rows) {
        mDeviceList = new ArrayList<>(rows);
    }

    public void refresh() {
        LSPosedHost.call(this, "setDeviceList", LSPosedHost.call(DMHeytap.managerApi, "getBoundDevices"));
    }

    public void reset() {
        mDeviceList = new ArrayList<>();
        LSPosedHost.call(this, "refresh");
    }
}
