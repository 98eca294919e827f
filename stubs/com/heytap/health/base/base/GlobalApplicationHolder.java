/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The host's application context. */
package com.heytap.health.base.base;

import android.content.Context;

import standin.lsposed.LSPosedHost;

public class GlobalApplicationHolder {
    public static Context getAppContext() {
        return LSPosedHost.current.application;
    }
}
