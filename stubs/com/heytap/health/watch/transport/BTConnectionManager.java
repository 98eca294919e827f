/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The host's Bluetooth link to its devices: connect
 * (the module's id 6), reconnect to mCurrActiveMac (14), and the bond calls cancelBond and
 * removeBond (15, 16), each true once done (done lists them). */
package com.heytap.health.watch.transport;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class BTConnectionManager {
    public String mCurrActiveMac;
    public final List<String> done = new ArrayList<>();

    public void connect(String mac) {
        mCurrActiveMac = mac;
        done.add("connect " + mac);
    }

    public void reconnect() {
        done.add("reconnect " + mCurrActiveMac);
    }

    public boolean cancelBond(BluetoothDevice device) {
        return done.add("cancelBond " + device.getAddress());
    }

    public boolean removeBond(BluetoothDevice device) {
        return done.add("removeBond " + device.getAddress());
    }
}
