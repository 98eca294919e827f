package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Schedule extends GeneratedMessageLite {
    public static final int ACKID_FIELD_NUMBER = 4;
    public static final int ALARMS_FIELD_NUMBER = 1;
    public static final int CREATEALARM_FIELD_NUMBER = 2;
    public static final int CREATEREMINDER_FIELD_NUMBER = 14;
    private static final XiaomiProto$Schedule DEFAULT_INSTANCE;
    public static final int DELETEALARM_FIELD_NUMBER = 5;
    public static final int DELETEREMINDER_FIELD_NUMBER = 17;
    public static final int EDITALARM_FIELD_NUMBER = 3;
    public static final int EDITREMINDER_FIELD_NUMBER = 15;
    private static volatile Parser PARSER = null;
    public static final int PHONE_ALARM_OPERATION_FIELD_NUMBER = 16;
    public static final int REMINDERS_FIELD_NUMBER = 10;
    public static final int SLEEPMODE_FIELD_NUMBER = 9;
    public static final int WORLDCLOCKSTATUS_FIELD_NUMBER = 13;
    public static final int WORLDCLOCKS_FIELD_NUMBER = 11;
    private int ackId_;
    private XiaomiProto$Alarms alarms_;
    private int bitField0_;
    private XiaomiProto$AlarmDetails createAlarm_;
    private XiaomiProto$ReminderDetails createReminder_;
    private XiaomiProto$AlarmDelete deleteAlarm_;
    private XiaomiProto$ReminderDelete deleteReminder_;
    private XiaomiProto$Alarm editAlarm_;
    private XiaomiProto$Reminder editReminder_;
    private XiaomiProto$PhoneAlarmOperation phoneAlarmOperation_;
    private XiaomiProto$Reminders reminders_;
    private XiaomiProto$SleepMode sleepMode_;
    private int worldClockStatus_;
    private XiaomiProto$WorldClocks worldClocks_;

    private byte memoizedIsInitialized = 2;

    static {
        XiaomiProto$Schedule instance = new XiaomiProto$Schedule();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Schedule.class, instance);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object lite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (lite == null ? 0 : 1);
                return null;
            case 2: {
                Object[] objects = {"bitField0_", "alarms_", "createAlarm_", "editAlarm_", "ackId_", "deleteAlarm_",
                        "sleepMode_", "reminders_", "worldClocks_", "worldClockStatus_", "createReminder_",
                        "editReminder_", "phoneAlarmOperation_", "deleteReminder_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0001\r\0\u0001\u0001\u0011\r\0\0\u0007\u0001\u1409\0\u0002\u1409\u0001\u0003\u1409\u0002\u0004\u100b\u0003\u0005\u1009\u0004\t\u1409\u0005\n\u1409\u0006\u000b\u1009\u0007\r\u100b\b\u000e\u1409\t\u000f\u1409\n\u0010\u1009\u000b\u0011\u1009\f",
                        objects);
            }
            case 3:
                return new XiaomiProto$Schedule();
            case 4:
                return new XiaomiProto$Schedule$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Schedule.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default:
                throw null;
        }
    }

    public static XiaomiProto$Schedule getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$Schedule$Builder newBuilder() {
        return (XiaomiProto$Schedule$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public final XiaomiProto$Alarms getAlarms() {
        XiaomiProto$Alarms alarms = this.alarms_;
        return alarms == null ? XiaomiProto$Alarms.getDefaultInstance() : alarms;
    }

    public final XiaomiProto$PhoneAlarmOperation getPhoneAlarmOperation() {
        XiaomiProto$PhoneAlarmOperation phoneAlarmOperation = this.phoneAlarmOperation_;
        return phoneAlarmOperation == null ? XiaomiProto$PhoneAlarmOperation.getDefaultInstance() : phoneAlarmOperation;
    }

    public final boolean hasAlarms() {
        return (this.bitField0_ & 1) != 0;
    }

    public final boolean hasPhoneAlarmOperation() {
        return (this.bitField0_ & 2048) != 0;
    }

    public final void setCreateAlarm(XiaomiProto$AlarmDetails createAlarm) {
        this.createAlarm_ = createAlarm;
        this.bitField0_ |= 2;
    }

    public final void setDeleteAlarm(XiaomiProto$AlarmDelete deleteAlarm) {
        this.deleteAlarm_ = deleteAlarm;
        this.bitField0_ |= 16;
    }

    public final void setPhoneAlarmOperation(XiaomiProto$PhoneAlarmOperation phoneAlarmOperation) {
        this.phoneAlarmOperation_ = phoneAlarmOperation;
        this.bitField0_ |= 2048;
    }
}
