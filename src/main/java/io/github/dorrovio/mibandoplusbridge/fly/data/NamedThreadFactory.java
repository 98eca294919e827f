package io.github.dorrovio.mibandoplusbridge.fly.data;

import java.util.concurrent.ThreadFactory;

/** Thread factory of the app's single-thread executors; kind names the thread (9: the root shell worker). */
public final class NamedThreadFactory implements ThreadFactory {
    public final byte kind;

    public NamedThreadFactory(byte kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 9: {
                // Root commands must not keep the process alive on their own.
                Thread thread = new Thread(runnable, "OplusBandRoot");
                thread.setDaemon(true);
                return thread;
            }
            case 1:
                // The device-log screen's publisher worker.
                return new Thread(runnable, "OplusBandLogPublisher");
            default:
                return new Thread(runnable);
        }
    }
}
