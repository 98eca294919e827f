/*
 * Shared keep-alive state: two last-claim timestamps and a single-thread executor that other
 * classes queue work on.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public abstract class HostKeepAlive {
    public static final AtomicLong bridgeRootAt = new AtomicLong();
    public static final AtomicLong healthRootAt = new AtomicLong();
    public static final ExecutorService root = Executors.newSingleThreadExecutor(new NamedThreadFactory((byte) 9));

    // Stores now unless another claim was made less than 15 s before it
    public static boolean claim(AtomicLong lastClaim, long now) {
        long previous;
        do {
            previous = lastClaim.get();
            // A previous value of 0 means never claimed. With previous 100000, now 110000 is
            // refused, while now 115000 is stored.
            if (previous != 0 && now - previous < 15000) {
                return false;
            }
        } while (!lastClaim.compareAndSet(previous, now));
        return true;
    }
}
