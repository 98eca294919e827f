/*
 * Keeps up to three timed capture windows, "window", "capture" and "diagnostics", each with an end
 * time in elapsed-realtime milliseconds, and answers ContentProvider.call requests that open,
 * close or report them. call picks the action by method name, and openWindow also stores the
 * device address that status later prints. Each open and each close notifies observers of URI.
 * status walks the kinds in a fixed order and lists only those still running. The map and the
 * address belong to the provider instance, and call is synchronized, so both change under one
 * lock.
 */
package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashMap;

/**
 * The capture windows the main screen opens: the connection-parameter window for one address, the
 * protocol-message capture and the diagnostics, each open 120 s. Every call answers a Bundle whose
 * "text" the screen shows; changes notify {@link #URI}.
 */
public final class CredentialProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://io.github.dorrovio.mibandoplusbridge.fly.credentials");
    /**
     * Added to the current time on each open, so reopening a running window restarts it at the
     * full length instead of extending it.
     */
    static final long WINDOW_MS = 120_000L;

    /**
     * Maps a window kind to the elapsedRealtime at which it ends. Expired entries stay in the map
     * and status skips them; only closeWindow removes entries.
     */
    private final HashMap<String, Long> until = new HashMap<>();
    /**
     * The last non-blank address given to openWindow. It is kept after close and shown only while
     * the "window" kind is running.
     */
    private String address = "";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        // Monotonic clock, unaffected by changes to wall time. One reading serves both open and
        // status, so the report right after opening shows the full 120 seconds.
        long now = SystemClock.elapsedRealtime();
        String text;
        switch (method) {
            case "status" -> text = status(now);
            case "openWindow" -> {
                String target = extras == null ? null : extras.getString("address");
                // Null extras or a blank address return a fixed message; no window opens and the
                // earlier address is kept.
                if (target == null || target.isBlank()) {
                    text = "缺少设备地址。";
                } else {
                    address = target;
                    text = open("window", now);
                }
            }
            case "closeWindow" -> {
                // Clears all three kinds at once, not only the connection-parameter window.
                until.clear();
                getContext().getContentResolver().notifyChange(URI, null);
                text = "采集窗口已关闭。";
            }
            case "openCapture" -> text = open("capture", now);
            case "openDiagnostics" -> text = open("diagnostics", now);
            default -> {
                // An unknown method gets null instead of a Bundle.
                return null;
            }
        }
        Bundle answer = new Bundle();
        answer.putString("text", text);
        return answer;
    }

    private String open(String kind, long now) {
        until.put(kind, now + WINDOW_MS);
        getContext().getContentResolver().notifyChange(URI, null);
        return status(now);
    }

    private String status(long now) {
        StringBuilder text = new StringBuilder();
        for (String kind : new String[] {"window", "capture", "diagnostics"}) {
            Long end = until.get(kind);
            // Skips kinds never opened and kinds whose end has passed; an end equal to now counts
            // as expired.
            if (end == null || end <= now) continue;
            if (text.length() > 0) text.append('\n');
            text.append(switch (kind) {
                case "window" -> "连接参数窗口（" + address + "）";
                case "capture" -> "协议消息采集";
                default -> "诊断";
            }).append("：剩余 ").append((end - now + 999) / 1000).append(" 秒");
        }
        return text.length() == 0 ? "没有开启的采集窗口。" : text.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This method and the other CRUD methods below return null or 0; the provider is used only
        // through call.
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
