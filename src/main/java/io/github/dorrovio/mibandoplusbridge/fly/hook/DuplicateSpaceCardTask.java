/*
 * Runnable that calls OHealthDeviceHook.dropDuplicateSpaceCard with its classLoader field; every
 * tag value makes that same call, and the loader is read only when run executes.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

public final class DuplicateSpaceCardTask implements Runnable {
    public final byte switching_field;
    public ClassLoader classLoader;

    public DuplicateSpaceCardTask(byte b) {
        this.switching_field = b;
    }

    @Override
    public final void run() {
        byte i = this.switching_field;
        ClassLoader loader = this.classLoader;
        switch (i) {
            case 0:
                OHealthDeviceHook.dropDuplicateSpaceCard(loader);
                return;
            default:
                OHealthDeviceHook.dropDuplicateSpaceCard(loader);
                return;
        }
    }
}
