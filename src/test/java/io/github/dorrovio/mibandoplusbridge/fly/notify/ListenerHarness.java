package io.github.dorrovio.mibandoplusbridge.fly.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.service.notification.StatusBarNotification;

import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the notification listener: grants it access, binds it (creates it
 * and calls onListenerConnected) and hands it each notification the app posts or cancels through
 * NotificationManager, as the shadow's StatusBarNotification.
 */
public final class ListenerHarness implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final NotificationManager manager = app.getSystemService(NotificationManager.class);
    public final BandNotificationListener listener;

    /** The listener, with the given packages allowed in its settings. */
    public ListenerHarness(String... packages) {
        shadowOf(manager).setNotificationListenerAccessGranted(new ComponentName(app, BandNotificationListener.class), true);
        allow(packages);
        manager.createNotificationChannel(new NotificationChannel("chat", "chat", NotificationManager.IMPORTANCE_DEFAULT));
        listener = Robolectric.buildService(BandNotificationListener.class).create().get();
        listener.onListenerConnected();
    }

    public void allow(String... packages) {
        app.getSharedPreferences("notification-settings", 0).edit().putStringSet("packages", Set.of(packages)).commit();
    }

    /** The app posts a notification; the listener is told. */
    public StatusBarNotification post(int id, String title, String text) {
        manager.notify(id, new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(text).build());
        StatusBarNotification row = find(id);
        listener.onNotificationPosted(row);
        return row;
    }

    /** The app cancels it; the listener is told. */
    public void cancel(int id) {
        StatusBarNotification row = find(id);
        manager.cancel(id);
        listener.onNotificationRemoved(row);
    }

    private StatusBarNotification find(int id) {
        for (StatusBarNotification row : shadowOf(manager).getActiveNotifications()) {
            if (row.getId() == id) return row;
        }
        throw new IllegalStateException("no notification " + id);
    }

    @Override
    public void close() {
        BandNotificationListener.instance = null;
    }
}
