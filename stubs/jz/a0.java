/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost); the module knows this class only by its short name.
 * The device a device page shows. */
package jz;

public class a0 {
    public final String mac;
    public final String deviceId;

    public a0(String mac, String deviceId) {
        this.mac = mac;
        this.deviceId = deviceId;
    }
}
