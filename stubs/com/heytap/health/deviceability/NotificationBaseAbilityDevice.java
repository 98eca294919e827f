/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). A device's notification abilities: the host's relay of
 * notifications to the device, sendNotification, removeNotification and clearNotifications (the
 * module's ids 9 to 11); sent holds what reached the device. */
package com.heytap.health.deviceability;

import com.heytap.health.devicemanager.client.DeviceBean;
import com.heytap.health.watch.commonnotification.HostNotification;

import java.util.ArrayList;
import java.util.List;

public class NotificationBaseAbilityDevice {
    public final DeviceBean device;
    public final List<HostNotification> sent = new ArrayList<>();

    public NotificationBaseAbilityDevice(DeviceBean device) {
        this.device = device;
    }

    public void sendNotification(HostNotification notification) {
        sent.add(notification);
    }

    public void removeNotification(HostNotification notification) {
        sent.remove(notification);
    }

    public void clearNotifications() {
        sent.clear();
    }
}
