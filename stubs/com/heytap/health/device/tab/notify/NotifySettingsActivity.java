/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The notify settings page; the module hooks
 * showSuccessFragment, shown once the page has loaded. */
package com.heytap.health.device.tab.notify;

public class NotifySettingsActivity {
    public boolean shown;

    public void showSuccessFragment() {
        shown = true;
    }
}
