/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). Abilities of the bound devices (the module's id 8). */
package com.heytap.health.deviceability;

import com.heytap.health.devicemanager.client.DMHeytap;
import com.heytap.health.devicemanager.client.DeviceBean;

public class DeviceAbilityManager {
    public NotificationBaseAbilityDevice getNotificationAbility(String mac) {
        DeviceBean device = DMHeytap.managerApi.getDeviceByMac(mac);
        return device == null ? null : new NotificationBaseAbilityDevice(device);
    }
}
