/* Stand-in for a class of the device space (com.heytap.mydevices), not rebuilt here: only the members the
 * module looks up (see standin.lsposed.LSPosedHost). A device card: the device (mMac), its name, battery
 * and link state as the space shows them. */
package com.heytap.mydevices.card;

public class DeviceCard {
    public final String mMac;
    public String mName;
    public int mBattery = -1;
    public boolean mConnected;

    public DeviceCard(String mac, String name) {
        mMac = mac;
        mName = name;
    }
}
