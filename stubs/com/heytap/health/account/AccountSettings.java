/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The account settings: logout starts the sign-in
 * screen, quit kills OHealth's process; both through the hookable calls. */
package com.heytap.health.account;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import standin.lsposed.LSPosedHost;

public class AccountSettings {
    public void logout(Context context) {
        LSPosedHost.call(context, "startActivity", new Intent(context, LoginActivity.class)
                .setAction("com.heytap.health.action.LOGIN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void quit() {
        LSPosedHost.call(Process.class, "killProcess", Process.myPid());
    }
}
