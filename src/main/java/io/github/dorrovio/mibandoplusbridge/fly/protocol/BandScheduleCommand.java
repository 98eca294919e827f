/*
 * Builds the band's type 17 schedule commands and holds the values of one listed alarm. phoneAlarm
 * puts the alarm target inside a PhoneAlarmOperation, puts that inside a Schedule, and sends it as
 * subtype 16. Alarm only carries values and builds nothing.
 */
package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneAlarmOperation;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneAlarmOperation$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneAlarmTarget;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneAlarmTarget$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Schedule;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Schedule$Builder;

/** The band's schedule commands (type 17): the builders its callers use. */
public final class BandScheduleCommand {
    private BandScheduleCommand() {
    }

    /** The phone's ringing alarm (17/16): its id, alert time (epoch seconds) and label. */
    public static XiaomiProto$Command phoneAlarm(int id, int alertTime, String label) {
        // The id, alert time and label are set on the PhoneAlarmTarget through its
        // copyOnWriteInstance before build.
        XiaomiProto$PhoneAlarmTarget$Builder target = XiaomiProto$PhoneAlarmTarget.newBuilder();
        XiaomiProto$PhoneAlarmTarget value = (XiaomiProto$PhoneAlarmTarget) target.copyOnWriteInstance();
        value.setId$2$1(id);
        // Epoch seconds in a signed int, passed on exactly as the caller gives them. No conversion
        // is done here.
        value.setAlertTime(alertTime);
        // A null label is sent as an empty string.
        value.setLabel(label == null ? "" : label);
        XiaomiProto$PhoneAlarmOperation$Builder operation = XiaomiProto$PhoneAlarmOperation.newBuilder();
        ((XiaomiProto$PhoneAlarmOperation) operation.copyOnWriteInstance())
                .setPhoneAlarm((XiaomiProto$PhoneAlarmTarget) target.build());
        XiaomiProto$Schedule$Builder schedule = XiaomiProto$Schedule.newBuilder();
        ((XiaomiProto$Schedule) schedule.copyOnWriteInstance())
                .setPhoneAlarmOperation((XiaomiProto$PhoneAlarmOperation) operation.build());
        // Type 17 with subtype 16 marks a phone alarm among the schedule commands. setSchedule
        // receives the unbuilt Schedule builder.
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(17);
        command.setSubtype(16);
        command.setSchedule(schedule);
        return (XiaomiProto$Command) command.build();
    }

    /** One alarm as the band lists it (17/0). repeatMode 5 repeats on the days set in repeatFlags. */
    public static final class Alarm {
        /**
         * Plain final values set once in the constructor. Nothing here checks the ranges of the
         * hour, the minute or the repeat fields.
         */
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
