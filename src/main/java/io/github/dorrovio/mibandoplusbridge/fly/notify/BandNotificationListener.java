package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;

/** The app's notification listener; instance is the connected one, if any. */
public final class BandNotificationListener extends NotificationListenerService {
    public static volatile BandNotificationListener instance;
    public volatile boolean listenerConnected;
    public SharedPreferences settings;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = getSharedPreferences("notification-settings", MODE_PRIVATE);
        instance = this;
    }

    @Override
    public void onListenerConnected() {
        listenerConnected = true;
    }

    @Override
    public void onListenerDisconnected() {
        listenerConnected = false;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Whether the user granted this listener notification access. */
    public static boolean accessGranted(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.isNotificationListenerAccessGranted(
                new ComponentName(context, BandNotificationListener.class));
    }

    /** The band's link went up or down; the notifications issue re-relays the listener's state here. */
    public static void connectionChanged() {
    }

    /** A notification extra as text, "" when missing. */
    public static String extra(Notification notification, String key) {
        CharSequence value = notification.extras == null ? null : notification.extras.getCharSequence(key);
        return value == null ? "" : value.toString();
    }

    public static boolean locked(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isKeyguardLocked();
    }
}
