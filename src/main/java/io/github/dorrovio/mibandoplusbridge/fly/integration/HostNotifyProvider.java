/*
 * Takes notification events and policy snapshots from OHealth's module through call. forward
 * builds a Xiaomi protocol command from the extras with command(), passes it to
 * BandLiveService.forwardHostNotification, and uses status() to report the returned future's state
 * without waiting. policySnapshot rewrites four keys of "notification-settings" synchronously.
 * When the main switch goes from on to off, it broadcasts NOTIFICATIONS_OFF to this package only.
 * Any other method, or null extras, gets null.
 */
package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.notify.BandNotificationListener;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/**
 * What the module in OHealth hands the app: call("forward") sends a host notification, call or
 * their removal to the band through the service; call("policySnapshot") stores OHealth's
 * notification policy in "notification-settings", which the app's listener reads, and tells the
 * listener when the switch turns off.
 */
public final class HostNotifyProvider extends ContentProvider {
    public static final Uri URI =
            Uri.parse("content://io.github.dorrovio.mibandoplusbridge.fly.host-notify");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle reply = new Bundle();
        if ("forward".equals(method) && extras != null) {
            // status checks the future at once, so the reply shows only how far the send got
            // before call returns.
            reply.putString("status", status(BandLiveService.forwardHostNotification(getContext(), command(extras))));
        } else if ("policySnapshot".equals(method) && extras != null) {
            SharedPreferences settings = getContext().getSharedPreferences("notification-settings", Context.MODE_PRIVATE);
            // Defaults to on, so a first snapshot that arrives with the main switch off still
            // triggers the broadcast.
            boolean wasOn = settings.getBoolean("enabled", true);
            // "open" and "closed" must both be present and contain no nulls, because List.of and
            // Set.copyOf reject null; Set.copyOf merges duplicates. commit finishes the write
            // before the broadcast below is sent.
            settings.edit()
                    .putBoolean("enabled", extras.getBoolean("main", true))
                    .putBoolean("screenOnPush", extras.getBoolean("screenOnPush", true))
                    .putStringSet("packages", Set.copyOf(List.of(extras.getStringArray("open"))))
                    .putStringSet("closed", Set.copyOf(List.of(extras.getStringArray("closed"))))
                    .commit();
            // Broadcasts only on the on-to-off change. A repeated snapshot with the switch off, or
            // a change from off to on, sends nothing.
            if (wasOn && !extras.getBoolean("main", true)) {
                // setPackage makes the intent explicit to this app, which matches the listener's
                // non-exported receiver.
                getContext().sendBroadcast(new Intent(BandNotificationListener.NOTIFICATIONS_OFF)
                        .setPackage(getContext().getPackageName()));
            }
            reply.putString("status", "stored");
        } else {
            return null;
        }
        return reply;
    }

    /** A post or dismissal, or for a call its card (2, active, once connected) or its end. */
    static XiaomiProto$Command command(Bundle b) {
        // A missing "when" reads as 0, the epoch instant.
        boolean removed = b.getBoolean("removed");
        Instant when = Instant.ofEpochMilli(b.getLong("when"));
        // The call flag is checked first, so removing a call ends it instead of dismissing by key.
        // The call state is 2 when "connected" is set; otherwise it is callState, which defaults
        // to 1 when absent.
        if (b.getBoolean("call")) {
            return removed ? BandNotificationCommand.endCall() : BandNotificationCommand.call(b.getString("title"),
                    b.getBoolean("connected") ? 2 : b.getInt("callState", 1), when, ZoneId.systemDefault());
        }
        return removed ? BandNotificationCommand.dismiss(b.getString("pkg"), b.getString("key"), b.getInt("id"))
                : BandNotificationCommand.post(b.getString("pkg"), b.getString("app"), b.getString("key"),
                        b.getInt("id"), b.getString("title"), b.getString("body"), when, ZoneId.systemDefault());
    }

    /** "sent", "queued" while the service holds it, or why it failed. */
    static String status(CompletableFuture<Void> sent) {
        try {
            // getNow does not block. An exceptional completion throws CompletionException, which
            // wraps the cause; a cancellation throws CancellationException, which is reported by
            // its class name.
            sent.getNow(null);
            // A future that has not finished yet is reported as queued.
            return sent.isDone() ? "sent" : "queued";
        } catch (CompletionException e) {
            // String.valueOf turns a null message into "null".
            return String.valueOf(e.getCause().getMessage());
        } catch (RuntimeException e) {
            return e.getClass().getSimpleName();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unused; this provider is reached only through call.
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
