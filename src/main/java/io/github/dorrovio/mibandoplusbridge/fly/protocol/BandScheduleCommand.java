package io.github.dorrovio.mibandoplusbridge.fly.protocol;

/** The band's schedule commands (type 17); each issue adds the builders its callers use. */
public final class BandScheduleCommand {
    private BandScheduleCommand() {
    }

    /** One alarm as the band lists it (17/0). repeatMode 5 repeats on the days set in repeatFlags. */
    public static final class Alarm {
        public final int id;
        public final int hour;
        public final int minute;
        public final boolean enabled;
        public final int repeatMode;
        public final int repeatFlags;

        public Alarm(int id, int hour, int minute, boolean enabled, int repeatMode, int repeatFlags) {
            this.id = id;
            this.hour = hour;
            this.minute = minute;
            this.enabled = enabled;
            this.repeatMode = repeatMode;
            this.repeatFlags = repeatFlags;
        }
    }
}
