package io.github.dorrovio.mibandoplusbridge.fly.service;

/**
 * The one root shell that thaws the app's frozen cgroups: started is set under LOCK before the
 * launch, process once it runs; both are cleared when the launch fails.
 */
public final class RootFreezeGuard {
    public static final Object LOCK = new Object();
    public static boolean started;
    public static Process process;

    private RootFreezeGuard() {
    }
}
