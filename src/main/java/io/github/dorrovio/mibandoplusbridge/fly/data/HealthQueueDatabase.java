package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The queue of health records waiting for OHealth: one row per record (its id, device, kind, time
 * span, revision, its JSON as HealthRecord.toJson gives it, and its size in bytes), and the
 * receipts: the revision of each record a reader (an OHealth account) has imported.
 */
public final class HealthQueueDatabase extends SQLiteOpenHelper {
    public HealthQueueDatabase(Context context) {
        super(context, "health-queue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records (recordId TEXT PRIMARY KEY, deviceId TEXT NOT NULL, kind TEXT NOT NULL, "
                + "startMs INTEGER NOT NULL, endMs INTEGER NOT NULL, revision INTEGER NOT NULL, record TEXT NOT NULL, "
                + "byte_size INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE receipts (account TEXT NOT NULL, recordId TEXT NOT NULL, revision INTEGER NOT NULL, "
                + "PRIMARY KEY (account, recordId))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
