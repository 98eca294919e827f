package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/**
 * One entry of a {@link LiveCommandQueue}: a command (or a raw AIVS payload), the band's answer
 * it waits for (type and subtype, -1 for none) and its future.
 */
public final class LiveCommandQueue$Work {
    public final XiaomiProto$Command command;
    public final byte[] raw;
    public final int responseType;
    public final int responseSubtype;
    /** Completes with the answer when true, with null when the caller only waits for delivery. */
    public final boolean request;
    public final CompletableFuture<Object> future = new CompletableFuture<>();
    public boolean written;
    public boolean awaitingAck;
    public int seq;
    public ScheduledFuture<?> timeout;

    public LiveCommandQueue$Work(XiaomiProto$Command command, byte[] raw, int responseType, int responseSubtype,
            boolean request) {
        this.command = command;
        this.raw = raw;
        this.responseType = responseType;
        this.responseSubtype = responseSubtype;
        this.request = request;
    }
}
