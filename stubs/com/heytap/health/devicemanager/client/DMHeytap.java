/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The device manager's entry. */
package com.heytap.health.devicemanager.client;

public class DMHeytap {
    public static DeviceManagerApi managerApi = new DeviceManagerApi();
}
