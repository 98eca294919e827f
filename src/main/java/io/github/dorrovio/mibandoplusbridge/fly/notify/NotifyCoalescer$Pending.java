package io.github.dorrovio.mibandoplusbridge.fly.notify;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/** The latest command for one notification key, due at dueAtMs (elapsed realtime); post or dismissal. */
public final class NotifyCoalescer$Pending {
    public XiaomiProto$Command command;
    public boolean post;
    public long dueAtMs;
    public final ArrayList<CompletableFuture<Void>> waiters = new ArrayList<>();

    public NotifyCoalescer$Pending(XiaomiProto$Command command, boolean post, long dueAtMs) {
        this.command = command;
        this.post = post;
        this.dueAtMs = dueAtMs;
    }
}
