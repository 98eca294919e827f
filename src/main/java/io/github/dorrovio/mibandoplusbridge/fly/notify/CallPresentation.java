package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.app.Notification;

/** How a notification presents a call. */
public final class CallPresentation {
    private CallPresentation() {
    }

    /**
     * 0 not a call; the call style's type otherwise (1 incoming, 2 ongoing, 3 screening), and 4 for
     * a connected call: an ongoing one whose timer runs.
     */
    public static int kind(Notification notification) {
        if (notification == null || !Notification.CATEGORY_CALL.equals(notification.category)) return 0;
        int type = notification.extras.getInt(Notification.EXTRA_CALL_TYPE, 0);
        return type == Notification.CallStyle.CALL_TYPE_ONGOING
                && notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER) ? 4 : type;
    }
}
