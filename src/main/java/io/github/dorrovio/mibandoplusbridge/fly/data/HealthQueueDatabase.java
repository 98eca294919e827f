package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The queue of health records waiting for OHealth: one row per record with its size in bytes. */
public final class HealthQueueDatabase extends SQLiteOpenHelper {
    public HealthQueueDatabase(Context context) {
        super(context, "health-queue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records (record_id TEXT PRIMARY KEY, body TEXT NOT NULL, byte_size INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
