package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.util.ArrayList;
import java.util.function.IntSupplier;

import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyFlow;

/** Reads the size of the source's list while holding the source's lock. */
public final class BandLiveBufferSize implements IntSupplier {
    public NotifyFlow source;

    @Override public int getAsInt() {
        NotifyFlow lock = source;
        // The size is only consistent if writers lock this same object; a non-ArrayList block
        // throws ClassCastException.
        synchronized (lock) {
            return ((ArrayList<?>) lock.block).size();
        }
    }
}
