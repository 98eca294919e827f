package io.github.dorrovio.mibandoplusbridge.fly.service;

import com.google.protobuf.ByteString;

import io.github.dorrovio.mibandoplusbridge.fly.notify.CompletionCallback;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Health;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Health$Builder;

/**
 * One session's health-history rounds: a round lists the band's file ids (8/1 today, 8/2 the
 * days before; 7 bytes each), then fetches each id not stored yet (8/3), one at a time. A file
 * counts as fetched once its data arrives ({@link #progress}). Every start bumps generation, so
 * replies of an older round are ignored.
 */
public final class LiveHistorySync {
    /** Runs the round's opening commands and returns its token. */
    public interface StartCommands {
        int start();
    }

    public interface Completed {
        void accept(int token, int fetched);
    }

    public interface Failed {
        void accept(int token, String code);
    }

    public ArrayDeque<byte[]> remaining;
    public HashSet<String> pending;
    public HashSet<String> stored;
    public StartCommands started;
    public LiveCommandQueue commands;
    public ScheduledExecutorService worker;
    public Completed completed;
    public Failed failed;
    /** False while the replay store is full; the round then waits storageRetryDelayMs. */
    public BooleanSupplier capacity;
    public long storageRetryDelayMs;
    public volatile boolean busy;
    public volatile boolean listing;
    public volatile long generation;
    private boolean closed;
    private int token;
    private int nextList;
    private int fetched;

    /** Starts a round unless one runs or the sync is closed. */
    public synchronized boolean begin() {
        if (closed || busy) return false;
        busy = true;
        generation++;
        remaining.clear();
        pending.clear();
        fetched = 0;
        token = started.start();
        nextList = 1;
        list();
        return true;
    }

    private void list() {
        listing = true;
        int subtype = nextList++;
        CompletionCallback listed = new CompletionCallback((byte) 1);
        listed.target = this;
        listed.token = generation;
        commands.request(health(subtype, null), 8, subtype).whenComplete(listed);
    }

    /** Fetches the next id of the round of that generation, or lists the next day, or ends the round. */
    public synchronized void nextBatch(long generation) {
        if (!busy || generation != this.generation || listing || !pending.isEmpty()) return;
        if (remaining.isEmpty()) {
            if (nextList <= 2) {
                list();
            } else {
                busy = false;
                completed.accept(token, fetched);
            }
            return;
        }
        boolean room;
        try {
            room = capacity.getAsBoolean();
        } catch (RuntimeException error) {
            fail("HEALTH_STORAGE_UNAVAILABLE");
            return;
        }
        if (!room) {
            try {
                worker.schedule(() -> nextBatch(generation), storageRetryDelayMs, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
            return;
        }
        byte[] id = remaining.poll();
        pending.add(HexFormat.of().formatHex(id));
        CompletionCallback requested = new CompletionCallback((byte) 2);
        requested.target = this;
        requested.token = generation;
        commands.send(health(3, id)).whenComplete(requested);
    }

    /** Data of the file in flight arrived: it is stored, and the round goes on. */
    public synchronized void progress() {
        if (!busy || pending.isEmpty()) return;
        stored.addAll(pending);
        fetched += pending.size();
        pending.clear();
        nextBatch(generation);
    }

    public synchronized void fail(String code) {
        if (!busy) return;
        busy = false;
        listing = false;
        generation++;
        remaining.clear();
        pending.clear();
        failed.accept(token, code);
    }

    public synchronized void close() {
        closed = true;
        busy = false;
        generation++;
    }

    private static XiaomiProto$Command health(int subtype, byte[] fileId) {
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(8);
        command.setSubtype(subtype);
        if (fileId != null) {
            XiaomiProto$Health$Builder health = XiaomiProto$Health.newBuilder();
            ((XiaomiProto$Health) health.copyOnWriteInstance()).setActivityRequestFileIds(ByteString.copyFrom(fileId));
            command.setHealth(health);
        }
        return (XiaomiProto$Command) command.build();
    }
}
