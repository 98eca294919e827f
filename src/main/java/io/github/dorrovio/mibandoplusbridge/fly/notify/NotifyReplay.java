package io.github.dorrovio.mibandoplusbridge.fly.notify;

import java.util.concurrent.CompletableFuture;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/** Notifications held while the band is away, replayed when its session opens. */
public final class NotifyReplay {
    private NotifyReplay() {
    }

    /** One held command: a call or not, held at atMs (elapsed realtime); done settles once. */
    public static final class Held {
        public final XiaomiProto$Command command;
        public final boolean call;
        public final long atMs;
        public final CompletableFuture<Void> done = new CompletableFuture<>();

        public Held(XiaomiProto$Command command, boolean call, long atMs) {
            this.command = command;
            this.call = call;
            this.atMs = atMs;
        }

        public void succeed() {
            done.complete(null);
        }

        public void fail(Throwable error) {
            done.completeExceptionally(error);
        }
    }
}
