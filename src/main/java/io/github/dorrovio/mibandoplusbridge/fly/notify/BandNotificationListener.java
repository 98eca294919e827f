/*
 * Watches posted and removed notifications, filters them by the "notification-settings" prefs that
 * HostNotifyProvider writes, and turns each one into a post or dismiss command. Commands are
 * merged per notification key in the relay. relay() records the newest desired command and starts
 * deliver() only when no send is running for that key. deliver() keeps sending from the completion
 * callback until what is desired matches what was delivered. forward() finds the live service,
 * holds back ordinary posts during phone DND, and trims the command to the payload limit.
 * connectionChanged posts again the active notifications the band lacks.
 */
package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import io.github.dorrovio.mibandoplusbridge.fly.MainActivityReceiver;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;

import java.time.Instant;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/**
 * The app's notification listener; instance is the connected one, if any. Posts and removals of
 * the packages allowed in settings go to the band through the service's ordinary queue, one at a
 * time per key (relay).
 */
public final class BandNotificationListener extends NotificationListenerService {
    /** Per notification key, read and changed under this object's lock. */
    public static final class Relay {
        /**
         * Kept in insertion order. An entry is removed once it is idle and either nothing reached
         * the band or the last delivered command was a dismissal.
         */
        public final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    }

    /** desired: the command still to bring to the band; busy while one is on its way; delivered: the last that arrived. */
    public static final class Entry {
        public XiaomiProto$Command desired;
        public boolean busy;
        /**
         * Compared with desired through NotifyFlow.identity, not by reference, so an equal repeat
         * is not sent again.
         */
        public XiaomiProto$Command delivered;
    }

    /** The app's own broadcast when OHealth's notification switch turns off (HostNotifyProvider). */
    public static final String NOTIFICATIONS_OFF = "io.github.dorrovio.mibandoplusbridge.fly.NOTIFICATIONS_OFF";

    /**
     * Cleared in onDestroy only if it still points at this object, so an older instance being
     * destroyed cannot wipe a newer one.
     */
    public static volatile BandNotificationListener instance;
    /**
     * Gates allowed() and connectionChanged; it stays false until the system binds the listener.
     */
    public volatile boolean listenerConnected;
    /**
     * Read again on every event, so a new policy applies from the next notification on.
     */
    public SharedPreferences settings;
    public final Relay relay = new Relay();
    /** While connected: clears the relay and takes what it showed off the band on NOTIFICATIONS_OFF. */
    private final MainActivityReceiver relayClear = new MainActivityReceiver(this, (byte) 1);

    @Override
    public void onCreate() {
        super.onCreate();
        settings = getSharedPreferences("notification-settings", MODE_PRIVATE);
        // Published after settings is assigned, so static callers that reach allowed() never find
        // settings null.
        instance = this;
    }

    @Override
    public void onListenerConnected() {
        listenerConnected = true;
        // The receiver is registered only between connect and disconnect. RECEIVER_NOT_EXPORTED
        // admits only the app's own broadcast.
        registerReceiver(relayClear, new IntentFilter(NOTIFICATIONS_OFF), RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onListenerDisconnected() {
        listenerConnected = false;
        unregisterReceiver(relayClear);
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Whether the user granted this listener notification access. */
    public static boolean accessGranted(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A null manager counts as no access.
        return manager != null && manager.isNotificationListenerAccessGranted(
                new ComponentName(context, BandNotificationListener.class));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification row) {
        // Notifications from packages that are not allowed are ignored completely.
        if (!allowed(row.getPackageName())) return;
        Notification notification = row.getNotification();
        // Missing title or text extras become ""; the label falls back to the package name.
        relay(row.getKey(), BandNotificationCommand.post(row.getPackageName(), label(row.getPackageName()), row.getKey(),
                row.getId(), extra(notification, Notification.EXTRA_TITLE), extra(notification, Notification.EXTRA_TEXT),
                Instant.ofEpochMilli(row.getPostTime()), ZoneId.systemDefault()));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification row) {
        // Removals pass the same filter, so a package taken off the list after posting gets no
        // dismissal sent to the band.
        if (allowed(row.getPackageName())) {
            relay(row.getKey(), BandNotificationCommand.dismiss(row.getPackageName(), row.getKey(), row.getId()));
        }
    }

    private boolean allowed(String pkg) {
        return listenerConnected && settings.getBoolean("enabled", true)
                && settings.getStringSet("packages", Set.of()).contains(pkg);
    }

    private String label(String pkg) {
        PackageManager manager = getPackageManager();
        try {
            return manager.getApplicationLabel(manager.getApplicationInfo(pkg, 0)).toString();
        } catch (PackageManager.NameNotFoundException missing) {
            return pkg;
        }
    }

    private void relay(String key, XiaomiProto$Command command) {
        Entry entry;
        synchronized (relay) {
            // Replacing desired drops any earlier command for the key that has not been sent. For
            // example, if post A is in flight and then update B and removal C arrive, only C
            // follows A.
            entry = relay.entries.computeIfAbsent(key, k -> new Entry());
            entry.desired = command;
            // A running send chain will pick up the new desired command when its current send
            // completes.
            if (entry.busy) return;
            entry.busy = true;
        }
        // Called outside the lock, because the future can complete at once and call deliver again
        // on this thread.
        deliver(key, entry);
    }

    /** Sends the entry's desired command unless the band has it; a dismissed or never delivered key is forgotten. */
    private void deliver(String key, Entry entry) {
        XiaomiProto$Command next;
        synchronized (relay) {
            next = entry.desired;
            // Stops when nothing is pending or the pending command matches the delivered one; busy
            // is cleared so the next relay starts a new chain.
            if (next == null || NotifyFlow.identity(next).equals(NotifyFlow.identity(entry.delivered))) {
                entry.desired = null;
                entry.busy = false;
                // Forgets the key if nothing was ever delivered, for example when every send
                // failed, or if the band last got a dismissal. Otherwise the entry is kept so an
                // identical later post is skipped.
                if (entry.delivered == null || NotifyFlow.dismiss(entry.delivered)) relay.entries.remove(key);
                return;
            }
        }
        // The callback may run on another thread, or at once on this thread when the future is
        // already complete, such as a DND skip or a missing service.
        forward(next).whenComplete((ignored, error) -> {
            synchronized (relay) {
                // delivered moves forward only on success.
                if (error == null) entry.delivered = next;
                // Cleared only if no newer command arrived meanwhile; the check is by reference.
                // After a failure with nothing newer, desired becomes null, so the failed command
                // is not retried and the chain ends.
                if (entry.desired == next) entry.desired = null;
            }
            deliver(key, entry);
        });
    }

    private CompletableFuture<Void> forward(XiaomiProto$Command command) {
        BandLiveService service = BandLiveService.instance;
        // Without a live service the command fails, and the relay drops it.
        if (service == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("NOTIFICATION_SESSION_UNAVAILABLE"));
        }
        // A post held back by DND returns a completed future, so the relay treats it as done.
        if (BandLiveService.ordinaryPost(command) && PhoneDnd.blocksNotifications(PhoneDnd.currentFilter(this))) {
            MacIds.line(this, "NOTIFY_SUPPRESSED_DND");
            return CompletableFuture.completedFuture(null);
        }
        try {
            // fitToPayload throws IllegalArgumentException when the command cannot be fitted, and
            // that becomes a failed future.
            return service.enqueueOrdinaryNotification(
                    BandNotificationCommand.fitToPayload(BandLiveService.notificationPayloadLimit(), command));
        } catch (IllegalArgumentException tooLarge) {
            MacIds.line(this, "NOTIFY_DROP reason=too-large");
            return CompletableFuture.failedFuture(new IllegalStateException("NOTIFICATION_IDENTITY_TOO_LARGE"));
        }
    }

    /** The band's link came up: the active notifications it hasn't got are relayed again. */
    public static void connectionChanged() {
        BandNotificationListener listener = instance;
        // Does nothing if no listener is bound.
        if (listener == null || !listener.listenerConnected) return;
        StatusBarNotification[] active;
        try {
            // If reading the active notifications fails, the method returns quietly.
            active = listener.getActiveNotifications();
        } catch (RuntimeException unavailable) {
            return;
        }
        if (active == null) return;
        for (StatusBarNotification row : active) {
            synchronized (listener.relay) {
                Entry entry = listener.relay.entries.get(row.getKey());
                // Keys already delivered are skipped. New keys, and keys never delivered, go
                // through onNotificationPosted, which applies the same package filter.
                if (entry != null && entry.delivered != null) continue;
            }
            listener.onNotificationPosted(row);
        }
    }

    /** A notification extra as text, "" when missing. */
    public static String extra(Notification notification, String key) {
        // Null extras or a missing key give "".
        CharSequence value = notification.extras == null ? null : notification.extras.getCharSequence(key);
        return value == null ? "" : value.toString();
    }

    public static boolean locked(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // A missing KeyguardManager counts as unlocked.
        return keyguard != null && keyguard.isKeyguardLocked();
    }
}
