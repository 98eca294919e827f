package lsposed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the LSPosed manager's provider ({@code content://org.lsposed.manager.provider}),
 * which the manager app serves on a phone; the start harness registers it under that authority.
 * It answers from its set of enabled modules: {@code getModuleStatus} and {@code isModuleEnabled}
 * of a package give {@code enabled} "1" or "0", {@code enabledModules} gives the set.
 */
public final class ManagerProvider extends ContentProvider {
    public static final String AUTHORITY = "org.lsposed.manager.provider";

    public final Set<String> enabled = new LinkedHashSet<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case "getModuleStatus", "isModuleEnabled" -> result.putString("enabled", enabled.contains(arg) ? "1" : "0");
            case "enabledModules" -> result.putStringArray("enabledModules", enabled.toArray(new String[0]));
            default -> throw new IllegalArgumentException("unknown method " + method);
        }
        return result;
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
