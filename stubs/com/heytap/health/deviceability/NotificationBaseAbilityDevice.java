/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). A device's notification abilities. */
package com.heytap.health.deviceability;

import com.heytap.health.devicemanager.client.DeviceBean;

public class NotificationBaseAbilityDevice {
    public final DeviceBean device;

    public NotificationBaseAbilityDevice(DeviceBean device) {
        this.device = device;
    }
}
