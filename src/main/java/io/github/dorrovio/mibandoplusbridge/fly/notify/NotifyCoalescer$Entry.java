/*
 * Pairs one command that is ready to send with every future waiting on it, so a single send
 * outcome settles them all through succeed or fail.
 */
package io.github.dorrovio.mibandoplusbridge.fly.notify;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/** A coalesced command taken out for sending, with everyone waiting on it. */
public final class NotifyCoalescer$Entry {
    public final XiaomiProto$Command command;
    public final List<CompletableFuture<Void>> waiters;

    public NotifyCoalescer$Entry(XiaomiProto$Command command, List<CompletableFuture<Void>> waiters) {
        this.command = command;
        this.waiters = waiters;
    }

    /**
     * A future that is already settled ignores complete, so succeed after fail keeps the failure.
     */
    public void succeed() {
        for (CompletableFuture<Void> waiter : waiters) waiter.complete(null);
    }

    public void fail(Throwable error) {
        for (CompletableFuture<Void> waiter : waiters) waiter.completeExceptionally(error);
    }
}
