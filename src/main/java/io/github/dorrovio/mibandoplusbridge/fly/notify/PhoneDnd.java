package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.app.NotificationManager;
import android.content.Context;

/** The phone's Do Not Disturb state: read, compared with the band's and set. */
public final class PhoneDnd {
    private PhoneDnd() {
    }

    /** The current interruption filter; INTERRUPTION_FILTER_UNKNOWN (0) without a manager. */
    public static int currentFilter(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager == null ? NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                : manager.getCurrentInterruptionFilter();
    }

    /** Priority only, alarms only and total silence hold notifications back; all and unknown don't. */
    public static boolean blocksNotifications(int filter) {
        return filter > NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    /**
     * Sets priority mode (on) or all (off) when the app holds policy access. applied re-reads the
     * filter afterwards.
     */
    public static Attempt apply(Context context, boolean on) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean policy = manager != null && manager.isNotificationPolicyAccessGranted();
        if (!policy) return new Attempt(false, false, "none");
        try {
            set(manager, on);
        } catch (SecurityException denied) {
            return new Attempt(false, true, "denied");
        }
        return new Attempt(blocksNotifications(currentFilter(context)) == on, true, "platform");
    }

    /** Priority mode (on) or all (off), through the given manager. */
    public static void set(NotificationManager manager, boolean on) {
        manager.setInterruptionFilter(on ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                : NotificationManager.INTERRUPTION_FILTER_ALL);
    }

    /** One try at setting DND: whether it took, whether policy access was held, and the path. */
    public static final class Attempt {
        public final boolean applied;
        public final boolean policy;
        public final String via;

        public Attempt(boolean applied, boolean policy, String via) {
            this.applied = applied;
            this.policy = policy;
            this.via = via;
        }
    }
}
