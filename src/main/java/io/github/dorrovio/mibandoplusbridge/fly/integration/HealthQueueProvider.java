package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthQueueDatabase;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateAuditStore;
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateReview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The health queue the band's history fills and OHealth's import reads: {@link #URI} for its
 * calls, {@link #RECORDS_URI} for its records (observers learn of every change),
 * {@link #STEP_AUDIT_URI} for step reviews. A reader is an OHealth account: its receipts say which
 * revision of each record it imported.
 */
public final class HealthQueueProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://io.github.dorrovio.mibandoplusbridge.fly.health-queue");
    public static final Uri RECORDS_URI = Uri.withAppendedPath(URI, "records");
    public static final Uri STEP_AUDIT_URI = Uri.withAppendedPath(URI, "step-audit");
    private static final Set<String> COLUMNS = Set.of("recordId", "deviceId", "kind", "startMs", "endMs",
            "revision", "record", "acknowledged");
    private HealthQueueDatabase queue;

    @Override
    public boolean onCreate() {
        queue = new HealthQueueDatabase(getContext());
        return true;
    }

    /**
     * RECORDS_URI: the records the selection picks (over recordId, deviceId, kind, startMs, endMs,
     * revision and account, the reader, which it must name as account=?), each with acknowledged,
     * the reader's receipt revision or -1; recordId order, 200 a page after the query's "after".
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!RECORDS_URI.equals(uri.buildUpon().clearQuery().build())) return null;
        int at = selection == null ? -1 : selection.indexOf("account=?");
        if (at < 0) throw new IllegalArgumentException("HEALTH_QUEUE_ACCOUNT_REQUIRED");
        if (projection == null) projection = COLUMNS.toArray(new String[0]);
        for (String column : projection) {
            if (!COLUMNS.contains(column)) throw new IllegalArgumentException(column);
        }
        String[] given = selectionArgs == null ? new String[0] : selectionArgs;
        String account = given[(int) selection.substring(0, at).chars().filter(c -> c == '?').count()];
        String after = uri.getQueryParameter("after");
        List<String> args = new ArrayList<>(List.of(account));
        args.addAll(List.of(given));
        args.add(after == null ? "" : after);
        return queue.getReadableDatabase().rawQuery("SELECT " + String.join(", ", projection)
                + " FROM (SELECT r.recordId AS recordId, r.deviceId AS deviceId, r.kind AS kind, r.startMs AS startMs,"
                + " r.endMs AS endMs, r.revision AS revision, r.record AS record, a.account AS account,"
                + " COALESCE(c.revision, -1) AS acknowledged FROM records r CROSS JOIN (SELECT ? AS account) a"
                + " LEFT JOIN receipts c ON c.recordId = r.recordId AND c.account = a.account)"
                + " WHERE (" + selection + ") AND recordId > ? ORDER BY recordId LIMIT 200", args.toArray(new String[0]));
    }

    /**
     * ackBatch (account, recordIds, revisions): receipts each pair whose record is at that
     * revision and not yet receipted at it; acknowledged = how many, and above 0 URI and
     * RECORDS_URI are notified once each. stepAudit (request, review: JSON): schedules the day's
     * request and reports its review; approved tells whether the user approved it. The account's
     * hash is kept in health-import/accountHash. stepAuditComplete (request, review): completed.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case "ackBatch" -> result.putInt("acknowledged", acknowledge(extras.getString("account"),
                    extras.getStringArray("recordIds"), extras.getIntArray("revisions")));
            case "stepAudit", "stepAuditComplete" -> {
                StepAggregateAuditStore store = new StepAggregateAuditStore(getContext());
                StepAggregateAuditStore.Request request;
                StepAggregateReview review;
                String accountHash;
                try {
                    JSONObject asked = new JSONObject(extras.getString("request"));
                    request = StepAggregateAuditStore.Request.fromJson(asked);
                    accountHash = asked.getString("accountHash");
                    String text = extras.getString("review");
                    review = text == null ? null : StepAggregateReview.fromJson(new JSONObject(text));
                } catch (JSONException | NullPointerException error) {
                    throw StepAggregateAuditStore.invalidRequest();
                }
                if ("stepAuditComplete".equals(method)) {
                    result.putBoolean("completed", store.complete(request, review));
                    return result;
                }
                store.schedule(new ArrayList<>(List.of(request)));
                result.putBoolean("approved", store.report(request, review).approved());
                LocalPrefs.Editor prefs = LocalPrefs.open(getContext(), "health-import").edit();
                prefs.put(accountHash, "accountHash");
                prefs.commit();
            }
            default -> {
                return null;
            }
        }
        return result;
    }

    private int acknowledge(String account, String[] recordIds, int[] revisions) {
        if (account == null || recordIds == null || revisions == null || recordIds.length != revisions.length) {
            throw new IllegalArgumentException("HEALTH_QUEUE_RECEIPT_INVALID");
        }
        SQLiteDatabase db = queue.getWritableDatabase();
        int acknowledged = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < recordIds.length; i++) {
                String[] args = {recordIds[i], Integer.toString(revisions[i]), account};
                try (Cursor row = db.rawQuery("SELECT 1 FROM records r WHERE r.recordId=? AND r.revision=? AND NOT EXISTS"
                        + " (SELECT 1 FROM receipts c WHERE c.account=? AND c.recordId=r.recordId AND c.revision=r.revision)", args)) {
                    if (!row.moveToFirst()) continue;
                }
                ContentValues values = new ContentValues();
                values.put("account", account);
                values.put("recordId", recordIds[i]);
                values.put("revision", revisions[i]);
                db.insertWithOnConflict("receipts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                acknowledged++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (acknowledged > 0) {
            getContext().getContentResolver().notifyChange(URI, null);
            getContext().getContentResolver().notifyChange(RECORDS_URI, null);
        }
        return acknowledged;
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
