/*
 * Immutable value for one requested watch action: its Kind plus time, duration, flag and app
 * fields, all set once in the constructor. The of factory gives every field but kind a neutral
 * default. WatchApp pairs each openable app's identifier with a display label.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

public class WatchCommand {
    public final Kind kind;
    /**
     * of sets this and minute to -1.
     */
    public final int hour;
    public final int minute;
    /**
     * Kept apart from minute; of sets it to 0.
     */
    public final int minutes;
    public final boolean daily;
    public final boolean all;
    public final boolean enabled;
    public final WatchApp app;
    public final boolean confirmed;

    /**
     * Stores every argument as given, with no range or null checks.
     */
    public WatchCommand(Kind kind, int hour, int minute, int minutes, boolean daily, boolean all,
                        boolean enabled, WatchApp app, boolean confirmed) {
        this.kind = kind;
        this.hour = hour;
        this.minute = minute;
        this.minutes = minutes;
        this.daily = daily;
        this.all = all;
        this.enabled = enabled;
        this.app = app;
        this.confirmed = confirmed;
    }

    /**
     * Only kind is meaningful: hour and minute are -1, minutes is 0, every flag is false and app
     * is null.
     */
    public static WatchCommand of(Kind kind) {
        return new WatchCommand(kind, -1, -1, 0, false, false, false, null, false);
    }

    public enum Kind {
        SET_ALARM,
        SET_TIMER,
        DELETE_NEXT_ALARM,
        DELETE_ALL_ALARMS,
        DELETE_ALARM_AT,
        LIST_ALARMS,
        FIND_PHONE,
        PAUSE_MUSIC,
        SET_DND,
        OPEN_WATCH_APP,

        /** Asks for a missing alarm time. */
        ASK_ALARM_TIME,

        /** Asks for a missing timer duration. */
        ASK_DURATION
    }

    /**
     * Watch-side apps that can be opened by voice.
     */
    public enum WatchApp {
        /**
         * Each constant pairs an on-watch identifier with a Chinese display label.
         */
        FLASHLIGHT("watch.flashlight", "手电筒"),
        ALIPAY("watch.alipay", "支付宝"),
        CARD_WALLET("watch.cardbox", "卡包"),
        WEATHER("watch.weather", "天气"),
        ALARM("watch.alarm", "闹钟"),
        TIMER("watch.timer", "计时器"),
        STOPWATCH("watch.chronograph", "秒表"),
        SETTINGS("watch.settings", "设置"),
        CALENDAR("watch.calendar", "日历"),
        SLEEP("watch.sleepmonitor", "睡眠"),
        HEART_RATE("watch.heartrate", "心率"),
        BLOOD_OXYGEN("watch.bloodoxygen", "血氧"),
        STRESS("watch.stress", "压力"),
        BREATHE("watch.breathtraining", "呼吸训练"),
        CONTACTS("watch.contact", "联系人"),
        TODO("watch.todo", "待办");

        /** Identifier of the app on the watch. */
        public final String packageName;
        /** Human-readable label. */
        public final String label;

        WatchApp(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }
    }
}
