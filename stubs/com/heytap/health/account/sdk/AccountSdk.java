/*
 * Stand-in for OHealth's account SDK (a host program's class, not rebuilt here): the signed-in
 * account's ssoid, the tourist mode it falls to when the sign-in expires, and its init state. The
 * app's own calls of hookable methods go through LSPosedHost.call, as in LSPosed.
 */
package com.heytap.health.account.sdk;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.lsposed.LSPosedHost;

public final class AccountSdk {
    public static final AtomicBoolean initializing = new AtomicBoolean();
    public static final AtomicBoolean initialized = new AtomicBoolean();
    static volatile String ssoid;
    static volatile boolean tourist;

    private AccountSdk() {
    }

    /** Needs the application context; initializes once. */
    public static void init(Context context) {
        if (context.getApplicationContext() == null) throw new IllegalStateException("ACCOUNT_CONTEXT_MISSING");
        initializing.set(true);
        initialized.set(true);
        initializing.set(false);
    }

    public static boolean isInitialized() {
        return initialized.get();
    }

    public static boolean isInitializing() {
        return initializing.get();
    }

    /** The signed-in account; "" as a tourist or before init. */
    public static String getSsoid() {
        String current = ssoid;
        return tourist || !initialized.get() || current == null ? "" : current;
    }

    public static void setSsoid(String value) {
        ssoid = value;
        tourist = false;
    }

    public static void setTourist(boolean value) {
        tourist = value;
    }

    /** The sign-in expired: the app falls to tourist mode. */
    public static void expire() {
        LSPosedHost.call(AccountSdk.class, "setTourist", true);
    }

    /** The account server's answer after a sign-in. */
    public static void onAccountInfo(AccountInfo info) {
        if (info.getSsoid() != null) LSPosedHost.call(AccountSdk.class, "setSsoid", info.getSsoid());
    }

    /** Back to a fresh process: signed out, not initialized. */
    public static void reset() {
        ssoid = null;
        tourist = false;
        initialized.set(false);
        initializing.set(false);
    }
}
