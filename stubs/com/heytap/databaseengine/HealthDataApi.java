/*
 * Stand-in for OHealth's data API (a host program's class, not rebuilt here) over its SQLite
 * store ohealth.db: health_data rows by type (1001 sleep, 1002 steps, 1003 day totals, 1004
 * workouts, 1005 stress), and cloud_sync, when each type was last synced. Each call is an RxJava 2
 * Observable that runs on subscribe. A merged read gives one row: the span's day-total row of the
 * account when one exists, else the sum of every device's rows.
 */
package com.heytap.databaseengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.heytap.databaseengine.model.DataRecord;
import com.heytap.databaseengine.model.OneTimeSport;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class HealthDataApi {
    private static HealthDataApi instance;
    public final File path;
    public final SQLiteDatabase db;

    private HealthDataApi(File path) {
        this.path = path;
        path.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS health_data (type INTEGER, ssoid TEXT, device TEXT, start_ms INTEGER,"
                + " end_ms INTEGER, mode INTEGER, value INTEGER, meta TEXT, data TEXT, client_id TEXT, version INTEGER,"
                + " timezone TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_sync (type INTEGER, at_ms INTEGER)");
    }

    public static synchronized HealthDataApi get(Context context) {
        File path = context.getDatabasePath("ohealth.db");
        if (instance == null || !instance.path.equals(path)) instance = new HealthDataApi(path);
        return instance;
    }

    /** Rows of the type overlapping start..end (device null: any; mode 0: any; limit 0: all). */
    public Observable<List<DataRecord>> read(String ssoid, int type, String device, long start, long end, int mode,
            boolean merged, int limit) {
        return Observable.fromCallable(() -> {
            List<DataRecord> rows = new ArrayList<>();
            if (merged) {
                DataRecord total = new DataRecord();
                total.setStartTimestamp(start);
                total.setEndTimestamp(end);
                try (Cursor day = db.rawQuery("SELECT value FROM health_data WHERE type=1003 AND ssoid=? AND start_ms<? AND end_ms>?"
                        + " ORDER BY rowid DESC LIMIT 1", new String[] {ssoid, Long.toString(end), Long.toString(start)});
                     Cursor sum = db.rawQuery("SELECT COALESCE(SUM(value), 0) FROM health_data WHERE type=? AND ssoid=?"
                             + " AND start_ms<? AND end_ms>?", new String[] {Integer.toString(type), ssoid,
                             Long.toString(end), Long.toString(start)})) {
                    sum.moveToFirst();
                    total.setValue(day.moveToFirst() ? day.getInt(0) : sum.getInt(0));
                }
                rows.add(total);
                return rows;
            }
            try (Cursor cursor = db.rawQuery("SELECT device, start_ms, end_ms, mode, value, meta, data, client_id, version,"
                    + " timezone FROM health_data WHERE type=? AND ssoid=? AND (?='' OR device=?) AND start_ms<? AND end_ms>?"
                    + " AND (?='0' OR mode=?) ORDER BY start_ms", new String[] {Integer.toString(type), ssoid,
                    device == null ? "" : device, device == null ? "" : device, Long.toString(end), Long.toString(start),
                    Integer.toString(mode), Integer.toString(mode)})) {
                while (cursor.moveToNext() && (limit <= 0 || rows.size() < limit)) {
                    DataRecord row = type == 1004 ? new OneTimeSport() : new DataRecord();
                    row.setSsoid(ssoid);
                    row.setDeviceUniqueId(cursor.getString(0));
                    row.setStartTimestamp(cursor.getLong(1));
                    row.setEndTimestamp(cursor.getLong(2));
                    row.setSportMode(cursor.getInt(3));
                    row.setValue(cursor.getInt(4));
                    row.setMetaData(cursor.getString(5));
                    row.setData(cursor.getString(6));
                    row.setClientDataId(cursor.getString(7));
                    row.setVersion(cursor.getInt(8));
                    row.setTimezone(cursor.getString(9));
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    public Observable<Integer> insert(int type, List<? extends DataRecord> rows) {
        return Observable.fromCallable(() -> {
            for (DataRecord row : rows) {
                ContentValues values = new ContentValues();
                values.put("type", type);
                values.put("ssoid", row.getSsoid());
                values.put("device", row.getDeviceUniqueId());
                values.put("start_ms", row.getStartTimestamp());
                values.put("end_ms", row.getEndTimestamp());
                values.put("mode", row.getSportMode());
                values.put("value", row.getValue());
                values.put("meta", row.getMetaData());
                values.put("data", row.getData());
                values.put("client_id", row.getClientDataId());
                values.put("version", row.getVersion());
                values.put("timezone", row.getTimezone());
                db.insert("health_data", null, values);
            }
            return rows.size();
        });
    }

    /** Deletes the device's rows of the type lying within start..end (mode 0: any). */
    public Observable<Integer> delete(int type, String ssoid, String device, int mode, long start, long end) {
        return Observable.fromCallable(() -> db.delete("health_data",
                "type=? AND ssoid=? AND device=? AND start_ms>=? AND end_ms<=? AND (?='0' OR mode=?)",
                new String[] {Integer.toString(type), ssoid, device, Long.toString(start), Long.toString(end),
                        Integer.toString(mode), Integer.toString(mode)}));
    }

    public Observable<Long> sync(int type) {
        return Observable.fromCallable(() -> {
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("at_ms", System.currentTimeMillis());
            return db.insert("cloud_sync", null, values);
        });
    }
}
