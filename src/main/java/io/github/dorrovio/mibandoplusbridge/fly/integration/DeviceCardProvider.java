/*
 * Serves the band state as a Bundle through call("snapshot") and the stored band picture through
 * openFile. The snapshot copies every key of the "band-state" prefs JSON, keeping booleans, ints
 * and longs typed and turning other values into strings, then adds the computed stepsToday and
 * imageUri. image() looks up the picture path in the "device-image" prefs and is used by both call
 * and openFile. changed() is the static hook that notifies observers of URI.
 */
package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import io.github.dorrovio.mibandoplusbridge.fly.data.DeviceImageStore;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Iterator;

/**
 * The band's device card. Observers of {@link #URI} learn of every change of the band state; the
 * module in the host apps reads the card through call("snapshot") and its image through openFile.
 */
public final class DeviceCardProvider extends ContentProvider {
    public static final Uri URI =
            Uri.parse("content://io.github.dorrovio.mibandoplusbridge.fly.device-card");

    /**
     * Sends only a notification without data, so observers must call snapshot again to see what
     * changed.
     */
    public static void changed(Context context) {
        context.getContentResolver().notifyChange(URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * "snapshot": the band-state store, plus stepsToday (today's steps, 0 when none are counted
     * today) and imageUri (the band's picture; "" until one is stored).
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"snapshot".equals(method)) return null;
        // Asks for an image refresh on every snapshot, before either store is read.
        DeviceImageStore.requestRefresh(getContext());
        LocalPrefs state = LocalPrefs.open(getContext(), "band-state");
        Bundle card = new Bundle();
        for (Iterator<String> keys = state.json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = state.json.opt(key);
            // Doubles, nested objects and JSONObject.NULL fall through to the string branch. For
            // example, 3.5 becomes "3.5" and NULL becomes "null".
            if (value instanceof Boolean flag) card.putBoolean(key, flag);
            else if (value instanceof Integer number) card.putInt(key, number);
            else if (value instanceof Long number) card.putLong(key, number);
            else card.putString(key, String.valueOf(value));
        }
        // A missing timestamp reads as 0, the epoch date in 1970, which is never today. stepsToday
        // is then 0.
        long stepsAt = state.json.optLong("dailyStepsAtMs", 0L);
        // Both dates use the system default zone. Steps stamped 23:59 yesterday read as 0 after
        // local midnight.
        boolean today = LocalDate.ofInstant(Instant.ofEpochMilli(stepsAt), ZoneId.systemDefault())
                .equals(LocalDate.now());
        // Written after the copy loop, so it replaces any stored key with the same name.
        card.putLong("stepsToday", today ? state.json.optLong("dailySteps", 0L) : 0L);
        File image = image();
        card.putString("imageUri", image == null ? ""
                : URI.buildUpon().appendPath("image").appendQueryParameter("v", image.getName()).build().toString());
        return card;
    }

    /** The band's picture as DeviceImageStore keeps it, or null. */
    private File image() {
        // A missing "file" key gives an empty path, which isFile rejects, so the result is null.
        File file = new File(LocalPrefs.open(getContext(), "device-image").getString("file", ""));
        return file.isFile() ? file : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File image = image();
        // A URI whose last segment is not "image" fails, and so does a missing picture. The
        // requested mode is ignored and the file always opens read-only.
        if (image == null || !"image".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unused; the card is read only through call and openFile.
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
