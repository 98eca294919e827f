/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The devices OHealth has bound (devices) and their
 * lookups; the module hooks them as OHealthDeviceHook.TARGETS lists (ids 2 to 7). */
package com.heytap.health.devicemanager.client;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagerApi {
    public final List<DeviceBean> devices = new ArrayList<>();
    public String activeMac;

    public DeviceBean getDeviceByMac(String mac) {
        for (DeviceBean device : devices) if (device.mMac.equalsIgnoreCase(mac)) return device;
        return null;
    }

    public DeviceBean getDeviceById(String deviceId) {
        for (DeviceBean device : devices) if (device.mDeviceId.equals(deviceId)) return device;
        return null;
    }

    public DeviceBean getOnlineDevice(String mac) {
        return getDeviceByMac(mac);
    }

    public List<DeviceBean> getBoundDevices() {
        return new ArrayList<>(devices);
    }

    public DeviceBean getCurrActiveDevice() {
        return activeMac == null ? null : getDeviceByMac(activeMac);
    }

    public DeviceBean getLastDevice() {
        return devices.isEmpty() ? null : devices.get(devices.size() - 1);
    }

    public String getCurrActiveMac() {
        return activeMac;
    }

    /** The manager's removal of a bound device (the module's id 17); the removed device or null. */
    public DeviceBean removeDevice(String mac) {
        DeviceBean device = getDeviceByMac(mac);
        devices.remove(device);
        return device;
    }
}
