/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The sign-in screen: onCreate marks it shown. */
package com.heytap.health.account;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
    public boolean shown;

    @Override
    protected void onCreate(Bundle state) {
        shown = true;
    }
}
