/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). A home page card's model: init loads its data
 * (the module's hook 18 sees each model there), reload loads it again; loads counts the loads and
 * reloadLooper is the looper the last reload ran on. */
package com.heytap.health.home.card;

import android.os.Looper;

public class HomeCardViewModel {
    public int loads;
    public Looper reloadLooper;

    public void init() {
        loads++;
    }

    public void reload() {
        loads++;
        reloadLooper = Looper.myLooper();
    }
}
