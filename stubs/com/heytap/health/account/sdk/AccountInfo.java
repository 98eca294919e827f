/* Stand-in for OHealth's account answer (a host program's class): the ssoid, or per-entry ones. */
package com.heytap.health.account.sdk;

import java.util.List;

public final class AccountInfo {
    private final String ssoid;
    private final List<AccountInfo> datas;

    public AccountInfo(String ssoid, List<AccountInfo> datas) {
        this.ssoid = ssoid;
        this.datas = datas;
    }

    public String getSsoid() {
        return ssoid;
    }

    public List<AccountInfo> getDatas() {
        return datas;
    }
}
