package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.service.OwnershipController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The band's pairing as Mi Fitness ({@code com.mi.health}) holds it: its database is read through
 * root into the cache, opened read-only, and the copy deleted. Tables {@code device(mac, did,
 * model, sku, name, firmware, auth_key)} and {@code product(model, sku, kind, url)}.
 */
public final class MiFitnessDatabase {
    public static final String PATH = "/data/data/com.mi.health/databases/devices.db";

    /** A step of the import that cannot go on; {@link #code} tells which. */
    public static final class Failure extends Exception {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /** Reads the copied database; the copy is open only while the reader runs. */
    interface Reader<T> {
        T read(SQLiteDatabase database) throws Failure;
    }

    static <T> T read(Context context, Reader<T> reader) throws Failure {
        if (!OwnershipController.probeRoot()) throw new Failure("ROOT_REQUIRED");
        File copy = null;
        try {
            // Each read has its own copy, so the import and the image refresh may read at once.
            copy = File.createTempFile("mi-fitness", ".db", context.getCacheDir());
            byte[] bytes;
            try {
                bytes = MacIds.rootBytes("cat " + PATH);
            } catch (IOException missing) {
                throw new Failure("MI_FITNESS_DATABASE_MISSING");
            }
            if (bytes.length == 0) throw new Failure("MI_FITNESS_DATABASE_MISSING");
            try (FileOutputStream out = new FileOutputStream(copy)) {
                out.write(bytes);
            }
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(copy.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY)) {
                return reader.read(database);
            }
        } catch (IOException | SQLiteException unreadable) {
            throw new Failure("MI_FITNESS_DATABASE_MISSING");
        } finally {
            if (copy != null) copy.delete();
        }
    }

    /** The MAC addresses of the bands Mi Fitness has paired, in its order; none throws. */
    public static String[] candidates(Context context) throws Failure {
        return read(context, database -> {
            ArrayList<String> macs = new ArrayList<>();
            try (Cursor rows = database.rawQuery("SELECT mac FROM device", null)) {
                while (rows.moveToNext()) {
                    if (!rows.isNull(0) && !rows.getString(0).isBlank()) macs.add(rows.getString(0));
                }
            }
            if (macs.isEmpty()) throw new Failure("MI_FITNESS_NO_BAND");
            return macs.toArray(new String[0]);
        });
    }

    /** Stores the band of that MAC in band-state with its key, and tells the device card. */
    public static void importBand(Context context, String mac) throws Failure {
        read(context, database -> {
            try (Cursor row = database.rawQuery(
                    "SELECT mac, did, model, sku, name, firmware, auth_key FROM device WHERE mac = ?",
                    new String[] {mac})) {
                if (!row.moveToFirst()) throw new Failure("MI_FITNESS_NO_BAND");
                String key = row.isNull(6) ? "" : row.getString(6).strip().toLowerCase(Locale.ROOT);
                if (!key.matches("[0-9a-f]{32}")) throw new Failure("MI_FITNESS_KEY_MISSING");
                LocalPrefs.Editor editor = LocalPrefs.open(context, "band-state").edit();
                editor.put(row.getString(0), "mac");
                editor.put(text(row, 1), "deviceId");
                editor.put(text(row, 2), "modelId");
                editor.put(text(row, 3), "sku");
                editor.put(text(row, 4), "name");
                editor.put(text(row, 5), "firmware");
                editor.put(key, "authKey");
                if (!editor.commit()) throw new Failure("BAND_STATE_STORAGE_FAILED");
            }
            return null;
        });
        DeviceCardProvider.changed(context);
    }

    static String text(Cursor row, int column) {
        return row.isNull(column) ? "" : row.getString(column);
    }
}
