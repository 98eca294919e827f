/*
 * Keeps a delayed expiry tick queued while the scheduler is not stopped and the pending count is
 * above zero, and cancels it otherwise. Each tick carries the generation current when it was
 * built, and both scheduling and cancelling bump the generation.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.lang.invoke.VarHandle;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class BandLiveService$HeldExpiryScheduler {
    public short intervalMs;
    public Object lock;
    public ServiceRunnable onExpire;
    public BandLiveBufferSize pendingCount;
    public ScheduledExecutorService scheduler;
    public boolean stopped;
    public ScheduledFuture task;
    public long generation = 0;

    /**
     * The caller must hold lock, as sync does. If the executor rejects the tick, task stays null,
     * so the next sync tries again.
     */
    public final void scheduleLocked() {
        // Each schedule bumps the generation handed to the expiry task
        long nextGeneration = this.generation + 1;
        this.generation = nextGeneration;
        ScheduledFuture future = null;
        try {
            ScheduledExecutorService executor = this.scheduler;
            HeldExpiryTick expiry = new HeldExpiryTick((byte) 1);
            expiry.scheduler = this;
            expiry.generation = nextGeneration;
            // Makes the tick's field writes visible before the executor can run it on another
            // thread.
            VarHandle.storeStoreFence();
            future = executor.schedule(expiry, this.intervalMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
        }
        this.task = future;
    }

    public final void sync() {
        synchronized (this.lock) {
            if (!this.stopped && this.pendingCount.getAsInt() > 0) {
                ScheduledFuture current = this.task;
                // A new tick is queued only when none exists or the last one has run or been
                // cancelled.
                if (current == null || current.isDone()) {
                    scheduleLocked();
                }
            } else {
                this.generation++;
                ScheduledFuture current = this.task;
                if (current != null) {
                    // cancel(false) lets a tick that has already started finish rather than
                    // interrupting it.
                    current.cancel(false);
                    this.task = null;
                }
            }
        }
    }
}
