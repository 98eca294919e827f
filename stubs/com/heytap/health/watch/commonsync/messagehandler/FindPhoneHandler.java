/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). The watch's find-phone request: playRing rings the
 * phone at full volume through FindPhoneUtil. */
package com.heytap.health.watch.commonsync.messagehandler;

import com.heytap.health.watch.commonsync.util.FindPhoneUtil;

public class FindPhoneHandler {
    public void playRing() {
        FindPhoneUtil.INSTANCE.ring();
    }
}
