/*
 * Receives status reports through ContentProvider.call from processes of known target packages and
 * keeps the latest report per package and process in local preferences. A report first resolves an
 * owner package from the binder caller's uid, then validates the claimed process name and state,
 * and finally merges a JSON receipt into a stored "receipts" string while holding MacIds.LOCK.
 * Every other provider entry point throws, so a call with method "report" is the only accepted
 * request.
 */
package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.HostIdentity;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.data.ModuleReceiptStore;
import io.github.dorrovio.mibandoplusbridge.fly.service.EnvironmentTargets;
import io.github.dorrovio.mibandoplusbridge.fly.service.EnvironmentTargets$Target;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ModuleStatusProvider extends ContentProvider {
    public static final Uri URI =
            Uri.parse("content://io.github.dorrovio.mibandoplusbridge.fly.module-status");

    @Override
    public boolean onCreate() {
        // No setup is done at creation; all work happens per call.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"report".equals(method)) {
            throw new SecurityException("STATUS_METHOD_UNSUPPORTED");
        }
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("STATUS_CONTEXT_MISSING");
        }

        // Only accept reports from a calling uid that owns one of the known target packages.
        int uid = Binder.getCallingUid();
        String callerPackage = extras == null ? "" : extras.getString("package", "");
        ArrayList<String> matches = new ArrayList<>();
        for (EnvironmentTargets$Target target : EnvironmentTargets.ALL) {
            // A RuntimeException from one target's check is swallowed, so that target just does
            // not match and the loop goes on.
            try {
                if (HostIdentity.uidHas(uid, context, target.packageName)) matches.add(target.packageName);
            } catch (RuntimeException ignored) {
            }
        }
        // If the uid matches packages A and B and the extras name B, the owner is B. With no
        // package name or an unmatched one, the uid must match exactly one target, otherwise the
        // call is rejected as ambiguous.
        String owner = null;
        if (!matches.isEmpty()) {
            if (callerPackage != null && !callerPackage.isBlank() && matches.contains(callerPackage)) {
                owner = callerPackage;
            } else if (matches.size() == 1) {
                owner = matches.get(0);
            }
        }
        if (owner == null) {
            throw new SecurityException("STATUS_CALLER_NOT_TARGET");
        }

        // A missing or blank process falls back to the owner package name.
        String process = extras == null ? owner : extras.getString("process", owner);
        if (process == null || process.isBlank()) process = owner;
        // The process must equal the owner or be a sub-process of it: for owner com.x, "com.x" and
        // "com.x:remote" pass while "com.xy" fails. Names over 160 characters or containing line
        // breaks are also rejected.
        if (process.length() > 160 || process.indexOf('\n') >= 0 || process.indexOf('\r') >= 0
                || !(process.equals(owner) || process.startsWith(owner + ':'))) {
            throw new SecurityException("STATUS_PROCESS_NOT_TARGET");
        }

        // Only these three states are accepted; anything else, including a missing state, throws.
        String state = extras == null ? "" : extras.getString("state", "");
        if (!"LOADED".equals(state)
                && !"INITIALIZED".equals(state)
                && !"INIT_FAILED".equals(state)) {
            throw new SecurityException("STATUS_STATE_UNSUPPORTED");
        }
        String version = extras == null ? "" : extras.getString("version", "");
        String error = extras == null ? "" : extras.getString("error", "");
        // The boot id and the timestamp are taken on this side, not from the caller's extras.
        String bootId = MacIds.currentBootId(context);
        long timestampMillis = System.currentTimeMillis();
        new ModuleReceiptStore.Receipt(
                owner,
                process,
                state,
                version,
                bootId,
                timestampMillis,
                error);
        if (!owner.isBlank()) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) context = appContext;
            // The read-modify-write of the receipts string happens under MacIds.LOCK, so
            // concurrent reports through this path do not drop each other's entries.
            synchronized (MacIds.LOCK) {
                LocalPrefs prefs = LocalPrefs.open(context, "module-receipts");
                String raw = prefs.getString("receipts", "");
                JSONObject data = null;
                // Stored text that fails to parse is discarded and replaced by an empty object,
                // which loses earlier receipts.
                if (raw != null && !raw.isBlank()) {
                    try {
                        data = new JSONObject(raw);
                    } catch (Exception ignored) {
                        data = null;
                    }
                }
                if (data == null) data = new JSONObject();
                String safeState = MacIds.normalizedState(state);
                // Nothing is stored when MacIds.normalizedState yields a blank value.
                if (!safeState.isBlank()) {
                // Failures while building or saving the receipt are swallowed, so the caller still
                // gets status OK.
                try {
                    JSONObject item = new JSONObject();
                    item.put("package", owner);
                    item.put("process", MacIds.clean(process, 160));
                    item.put("state", safeState);
                    item.put("version", MacIds.clean(version, 64));
                    item.put("boot", MacIds.clean(bootId, 64));
                    item.put("at", timestampMillis);
                    item.put("error", MacIds.clean(error, 200));
                    // Entries are keyed by owner|process, so a new report from the same process
                    // replaces its previous entry while other processes keep theirs.
                    data.put(owner + '|' + MacIds.clean(process, 160), item);
                    LocalPrefs.Editor editor = prefs.edit();
                    editor.put(data.toString(), "receipts");
                    editor.apply();
                } catch (Exception ignored) {
                }
                }
            }
        }
        // The reply echoes the resolved owner and process, which can differ from what the caller
        // sent when defaults were applied.
        Bundle result = new Bundle();
        result.putString("status", "OK");
        result.putString("package", owner);
        result.putString("process", process);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Query, insert, delete and update always throw, leaving call as the only way in.
        throw new SecurityException("STATUS_IPC_ONLY");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is exposed for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("STATUS_IPC_ONLY");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SecurityException("STATUS_IPC_ONLY");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new SecurityException("STATUS_IPC_ONLY");
    }
}
