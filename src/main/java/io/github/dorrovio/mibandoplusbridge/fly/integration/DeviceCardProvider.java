package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** The band's device card. Observers of {@link #URI} learn of every change of the band state. */
public final class DeviceCardProvider extends ContentProvider {
    public static final Uri URI =
            Uri.parse("content://io.github.dorrovio.mibandoplusbridge.fly.device-card");

    public static void changed(Context context) {
        context.getContentResolver().notifyChange(URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
