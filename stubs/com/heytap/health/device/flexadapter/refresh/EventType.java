/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). An event a device tab row receives. */
package com.heytap.health.device.flexadapter.refresh;

public enum EventType {
    CLICK
}
