package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.protobuf.ByteString;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.HealthQueueDatabase;
import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.integration.HealthQueueProvider;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.ActivityFileParser;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Health;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Health$Builder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The band's history files, from the activity channel to the health queue ({@link #records}).
 * {@link #receive} joins each file's chunks, checks it, archives it under
 * noBackupFilesDir/health-archive and confirms it to the band (8/5); {@link #request} replays the
 * archived files into queue records on the replay's worker. The session gives it its queue
 * ({@link #commands}) and its history events ({@link #events}).
 */
public final class HealthReplay {
    public final HealthQueueDatabase records;
    /** Receives collection status codes (HEALTH_STORAGE_UNAVAILABLE, ...). */
    public final Consumer<String> status;
    public final AtomicInteger requests = new AtomicInteger();
    /** Runs the replays, one at a time. */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Context context;
    public volatile boolean closed;
    /** The session's command queue, for the confirms. */
    public volatile LiveCommandQueue commands;
    /** The session's history events. */
    public volatile HistoryEventConsumer events;
    /** The file being received, or null. */
    private ByteArrayOutputStream partial;
    private int nextIndex;

    public HealthReplay(Context context, Consumer<String> status) {
        this.context = context;
        this.records = new HealthQueueDatabase(context);
        this.status = status;
    }

    private File archive() {
        return new File(context.getNoBackupFilesDir(), "health-archive");
    }

    private static int u16(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8;
    }

    private static void emit(HistoryEventConsumer events, String event) {
        if (events != null) {
            events.accept(event);
        }
    }

    /**
     * One activity-channel payload: u16 chunk count, u16 chunk index (1 starts a file), then the
     * file's bytes. Chunks out of order drop the file being received as rejected.
     */
    public synchronized void receive(byte[] payload) {
        HistoryEventConsumer events = this.events;
        int index = payload.length < 4 ? 0 : u16(payload, 2);
        if (index == 1) {
            partial = new ByteArrayOutputStream();
            nextIndex = 1;
        }
        if (partial == null || index != nextIndex || index > u16(payload, 0)) {
            partial = null;
            emit(events, "HISTORY_FILE_REJECTED");
            return;
        }
        partial.write(payload, 4, payload.length - 4);
        nextIndex++;
        emit(events, "HISTORY_FRAGMENT_RECEIVED");
        if (index == u16(payload, 0)) {
            byte[] file = partial.toByteArray();
            partial = null;
            stored(events, file);
        }
    }

    /**
     * A whole file: under 13 bytes or a CRC-32 (of all but its last 4 bytes) other than its last
     * u32 is rejected; else it is archived (.raw when the parser does not know its id) and
     * confirmed. Only a confirmed file lets the round go on.
     */
    private void stored(HistoryEventConsumer events, byte[] file) {
        CRC32 crc = new CRC32();
        crc.update(file, 0, Math.max(0, file.length - 4));
        if (file.length < 13 || crc.getValue() != (u16(file, file.length - 4) | (long) u16(file, file.length - 2) << 16)) {
            emit(events, "HISTORY_FILE_REJECTED");
            return;
        }
        byte[] id = Arrays.copyOf(file, 7);
        String name = HexFormat.of().formatHex(id);
        boolean known = ActivityFileParser.supported(file);
        File target = new File(archive(), name + (known ? ".bin" : ".raw"));
        try {
            archive().mkdirs();
            Files.write(target.toPath(), file);
        } catch (IOException | SecurityException failed) {
            target.delete();
            MacIds.line(context, "HISTORY_STORAGE_FAILED file=" + name);
            emit(events, "HISTORY_STORAGE_FAILED");
            return;
        }
        LiveCommandQueue queue = commands;
        CompletableFuture<Void> confirmed = queue == null
                ? CompletableFuture.failedFuture(new IllegalStateException("LIVE_QUEUE_CLOSED"))
                : queue.send(confirm(id));
        confirmed.whenComplete((ignored, error) -> {
            if (error != null) {
                emit(events, "HISTORY_CONFIRMATION_PENDING");
                return;
            }
            emit(events, known ? "HISTORY_FILE_ARCHIVED" : "HISTORY_FORMAT_UNSUPPORTED");
            if (events != null) {
                BandLiveService service = events.service;
                service.coordinator.execute(() -> {
                    LiveHistorySync sync = service.historySync;
                    if (events.epoch == service.sessionEpoch && sync != null) {
                        sync.ended(name);
                    }
                });
            }
        });
    }

    /** 8/5: the band may forget the file of that id. */
    private static XiaomiProto$Command confirm(byte[] id) {
        XiaomiProto$Health$Builder health = XiaomiProto$Health.newBuilder();
        ((XiaomiProto$Health) health.copyOnWriteInstance()).setActivitySyncAckFileIds(ByteString.copyFrom(id));
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(8);
        command.setSubtype(5);
        command.setHealth(health);
        return (XiaomiProto$Command) command.build();
    }

    public void request() {
        if (closed) return;
        MacIds.line(context, "HEALTH_REPLAY requested=" + requests.incrementAndGet());
        try {
            worker.execute(this::replay);
        } catch (RejectedExecutionException ended) {
            // closed meanwhile
        }
    }

    /**
     * Each archived .bin: parsed, upserted, deleted. A body the parser fails on is kept as .raw.
     * Changed rows notify {@link HealthQueueProvider#RECORDS_URI} once.
     */
    private void replay() {
        File[] files = archive().listFiles((dir, name) -> name.endsWith(".bin"));
        if (closed || files == null) return;
        Arrays.sort(files);
        String deviceId = new BandStateRepository(context).deviceId();
        boolean changed = false;
        try {
            for (File file : files) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                List<HealthRecord> parsed;
                try {
                    parsed = ActivityFileParser.parse(deviceId, bytes);
                } catch (RuntimeException unreadable) {
                    file.renameTo(new File(file.getParentFile(), file.getName().replace(".bin", ".raw")));
                    status.accept("HISTORY_FORMAT_UNSUPPORTED");
                    continue;
                }
                changed |= upsert(parsed);
                file.delete();
            }
        } catch (IOException | SQLException | JSONException failed) {
            MacIds.line(context, "HEALTH_REPLAY failed " + failed.getClass().getSimpleName());
            status.accept("HEALTH_STORAGE_UNAVAILABLE");
        } finally {
            if (changed) {
                context.getContentResolver().notifyChange(HealthQueueProvider.RECORDS_URI, null);
            }
        }
    }

    /**
     * Writes the records: a new id at revision 1, the same id with other content at its revision
     * + 1; the same content stays as it is. Returns whether a row changed.
     */
    private boolean upsert(List<HealthRecord> parsed) throws JSONException {
        SQLiteDatabase db = records.getWritableDatabase();
        boolean changed = false;
        db.beginTransaction();
        try {
            for (HealthRecord record : parsed) {
                JSONObject json = record.toJson();
                long revision = 1;
                try (Cursor row = db.rawQuery("SELECT revision, record FROM records WHERE recordId=?",
                        new String[] {record.recordId})) {
                    if (row.moveToFirst()) {
                        if (json.put("revision", row.getLong(0)).toString().equals(row.getString(1))) continue;
                        revision = row.getLong(0) + 1;
                    }
                }
                write(db, record, revision, json.put("revision", revision).toString());
                changed = true;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return changed;
    }

    /** Puts the record, as text at its revision, in the health queue, in place of a row of its id. */
    public static void write(SQLiteDatabase db, HealthRecord record, long revision, String text) {
        ContentValues values = new ContentValues();
        values.put("recordId", record.recordId);
        values.put("deviceId", record.deviceId);
        values.put("kind", record.kind);
        values.put("startMs", record.startMs);
        values.put("endMs", record.endMs);
        values.put("revision", revision);
        values.put("record", text);
        values.put("byte_size", text.getBytes(StandardCharsets.UTF_8).length);
        db.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void close() {
        closed = true;
        worker.shutdown();
        records.close();
    }
}
