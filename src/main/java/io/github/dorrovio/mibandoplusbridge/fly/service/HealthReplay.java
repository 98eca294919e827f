package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthQueueDatabase;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Replays the health records the band's history gave (queued in {@link #records}) to OHealth.
 * The service asks for a replay after each session open and each archived history file; the import
 * and history issues add the replay itself.
 */
public final class HealthReplay {
    public final HealthQueueDatabase records;
    /** Receives collection status codes (HEALTH_STORAGE_UNAVAILABLE, ...). */
    public final Consumer<String> status;
    public final AtomicInteger requests = new AtomicInteger();
    private final Context context;
    public volatile boolean closed;

    public HealthReplay(Context context, Consumer<String> status) {
        this.context = context;
        this.records = new HealthQueueDatabase(context);
        this.status = status;
    }

    public void request() {
        if (closed) return;
        MacIds.line(context, "HEALTH_REPLAY requested=" + requests.incrementAndGet());
    }

    public void close() {
        closed = true;
        records.close();
    }
}
