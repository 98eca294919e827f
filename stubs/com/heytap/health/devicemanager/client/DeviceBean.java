/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). A device OHealth knows. */
package com.heytap.health.devicemanager.client;

public class DeviceBean {
    public final String mMac;
    public final String mDeviceName;
    public final String mDeviceId;

    public DeviceBean(String mac, String name, String deviceId) {
        mMac = mac;
        mDeviceName = name;
        mDeviceId = deviceId;
    }
}
