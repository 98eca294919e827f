package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Schedule field 3 (editAlarm) and an entry of Alarms.
 */
public final class XiaomiProto$Alarm extends GeneratedMessageLite {
    public static final int ALARMDETAILS_FIELD_NUMBER = 2;
    private static final XiaomiProto$Alarm DEFAULT_INSTANCE = new XiaomiProto$Alarm();
    public static final int ID_FIELD_NUMBER = 1;
    private static volatile Parser PARSER = null;
    private XiaomiProto$AlarmDetails alarmDetails_;
    private int bitField0_;
    private int id_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Alarm.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (arg == null ? 0 : 1);
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0001\u0001\u100b\u0000\u0002\u1409\u0001", new Object[]{"bitField0_", "id_", "alarmDetails_"});
            case 3:
                return new XiaomiProto$Alarm();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Alarm.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public final XiaomiProto$AlarmDetails getAlarmDetails() {
        XiaomiProto$AlarmDetails alarmDetails = this.alarmDetails_;
        return alarmDetails == null ? XiaomiProto$AlarmDetails.getDefaultInstance() : alarmDetails;
    }

    public final int getId() {
        return this.id_;
    }

    public final boolean hasAlarmDetails() {
        if ((this.bitField0_ & 2) != 0) {
            return true;
        }
        return false;
    }
}
