package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/**
 * The commands of one live link, written in order by a drain thread, one at a time: the next is
 * written once the band has acknowledged the last (V1 has no acknowledgements: the write counts).
 * A work with no acknowledgement, or no answer when it waits for one, 10 s after its write fails with
 * LIVE_COMMAND_TIMEOUT; closing fails every work with its code. A work that the queue's own methods finish
 * completes its future on the same thread, in order, once the lock is released: its callbacks may take locks
 * under which their owners send (PhoneCallGate).
 */
public final class LiveCommandQueue implements AutoCloseable {
    private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "live-command-timeout");
        thread.setDaemon(true);
        return thread;
    });

    public final Object lock = new Object();
    public final ArrayList<LiveCommandQueue$Work> work = new ArrayList<>();
    public final SppDiagnosticClient client;
    private final SppDiagnosticClientWriter writer;
    private final ExecutorService drain = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "live-command-drain");
        thread.setDaemon(true);
        return thread;
    });
    private String closedCode;
    private boolean draining;
    /** The completions of the works this thread finishes inside locked(). */
    private static final ThreadLocal<ArrayList<Runnable>> DEFERRED = new ThreadLocal<>();

    public LiveCommandQueue(SppDiagnosticClient client) {
        this.client = client;
        this.writer = new SppDiagnosticClientWriter(client);
    }

    /** Completes when the band acknowledges it; a device-log request (2/80) when the band answers 2/81. */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Void> send(XiaomiProto$Command command) {
        boolean deviceLog = command.getType() == 2 && command.getSubtype() == 80;
        return (CompletableFuture<Void>) (CompletableFuture<?>) enqueue(
                new LiveCommandQueue$Work(command, null, deviceLog ? 2 : -1, deviceLog ? 81 : -1, false));
    }

    /** Completes with the band's next command of that type and subtype after this one is written. */
    @SuppressWarnings("unchecked")
    public CompletableFuture<XiaomiProto$Command> request(XiaomiProto$Command command, int type, int subtype) {
        return (CompletableFuture<XiaomiProto$Command>) (CompletableFuture<?>) enqueue(
                new LiveCommandQueue$Work(command, null, type, subtype, true));
    }

    /** A raw payload (AIVS), done once written. */
    public CompletableFuture<Object> sendRaw(byte[] payload) {
        return enqueue(new LiveCommandQueue$Work(null, payload, -1, -1, false));
    }

    private CompletableFuture<Object> enqueue(LiveCommandQueue$Work entry) {
        synchronized (lock) {
            if (closedCode != null) {
                return CompletableFuture.failedFuture(new IllegalStateException(closedCode));
            }
            work.add(entry);
            scheduleDrainLocked();
        }
        return entry.future;
    }

    public void finishLocked(LiveCommandQueue$Work entry, XiaomiProto$Command response, Throwable error,
            boolean remove) {
        if (remove) {
            work.remove(entry);
        }
        if (entry.timeout != null) {
            entry.timeout.cancel(false);
        }
        Runnable done = error != null ? () -> entry.future.completeExceptionally(error)
                : () -> entry.future.complete(entry.request ? response : null);
        ArrayList<Runnable> deferred = DEFERRED.get();
        if (deferred != null) {
            deferred.add(done);
        } else {
            done.run();
        }
    }

    /** Runs body under the lock; the futures it finishes complete on this thread once the lock is released. */
    private void locked(Runnable body) {
        ArrayList<Runnable> deferred = new ArrayList<>();
        DEFERRED.set(deferred);
        try {
            synchronized (lock) {
                body.run();
            }
        } finally {
            DEFERRED.remove();
        }
        deferred.forEach(Runnable::run);
    }

    public void scheduleDrainLocked() {
        if (!draining && closedCode == null) {
            draining = true;
            drain.execute(this::drain);
        }
    }

    private void drain() {
        while (true) {
            LiveCommandQueue$Work next = null;
            synchronized (lock) {
                for (int i = 0; closedCode == null && i < work.size(); i++) {
                    LiveCommandQueue$Work entry = work.get(i);
                    if (entry.awaitingAck) {
                        break;
                    }
                    if (entry.future.isDone()) {
                        work.remove(i--);
                    } else if (!entry.written) {
                        next = entry;
                        break;
                    }
                }
                if (next == null) {
                    draining = false;
                    return;
                }
                LiveCommandQueue$Work entry = next;
                entry.written = true;
                entry.awaitingAck = true;
                entry.seq = client.nextSeq();
                entry.timeout = TIMERS.schedule(() -> timeout(entry), 10, TimeUnit.SECONDS);
            }
            try {
                if (next.raw != null) {
                    writer.write(next.seq, next.raw);
                } else {
                    writer.write(next.seq, next.command);
                }
            } catch (Exception e) {
                LiveCommandQueue$Work failed = next;
                locked(() -> finishLocked(failed, null, e, true));
            }
        }
    }

    private void timeout(LiveCommandQueue$Work entry) {
        locked(() -> {
            if (work.contains(entry)) {
                finishLocked(entry, null, new IllegalStateException("LIVE_COMMAND_TIMEOUT"), true);
                scheduleDrainLocked();
            }
        });
    }

    /** The band acknowledged seq: a plain send is done, a work waiting for an answer keeps waiting under its timeout. */
    public void onAck(int seq) {
        locked(() -> {
            for (LiveCommandQueue$Work entry : work) {
                if (entry.awaitingAck && entry.seq == seq) {
                    entry.awaitingAck = false;
                    if (entry.responseType < 0) {
                        finishLocked(entry, null, null, true);
                    }
                    break;
                }
            }
            scheduleDrainLocked();
        });
    }

    public void onRawWritten(int seq) {
        locked(() -> {
            for (LiveCommandQueue$Work entry : work) {
                if (entry.raw != null && entry.seq == seq && entry.written) {
                    finishLocked(entry, null, null, true);
                    break;
                }
            }
            scheduleDrainLocked();
        });
    }

    /** Hands a command from the band to the first written work waiting for its type and subtype. */
    public void onCommand(XiaomiProto$Command command) {
        locked(() -> {
            for (LiveCommandQueue$Work entry : work) {
                if (entry.written && entry.responseType == command.getType()
                        && entry.responseSubtype == command.getSubtype()) {
                    finishLocked(entry, command, null, true);
                    scheduleDrainLocked();
                    break;
                }
            }
        });
    }

    /** Works not yet written fail with CALL_CANCELLED. */
    public void cancelUnsent(boolean remove) {
        locked(() -> {
            for (LiveCommandQueue$Work entry : new ArrayList<>(work)) {
                if (!entry.written) {
                    finishLocked(entry, null, new IllegalStateException("CALL_CANCELLED"), remove);
                }
            }
        });
    }

    public void closeWithCode(String code) {
        locked(() -> {
            if (closedCode == null) {
                closedCode = code;
            }
            for (LiveCommandQueue$Work entry : new ArrayList<>(work)) {
                finishLocked(entry, null, new IllegalStateException(code), true);
            }
        });
        drain.shutdown();
    }

    @Override
    public void close() {
        closeWithCode("LIVE_QUEUE_CLOSED");
    }
}
