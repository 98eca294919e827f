package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Schedule field 2 (createAlarm) and the details of an Alarm.
 */
public final class XiaomiProto$AlarmDetails extends GeneratedMessageLite {
    private static final XiaomiProto$AlarmDetails DEFAULT_INSTANCE = new XiaomiProto$AlarmDetails();
    public static final int ENABLED_FIELD_NUMBER = 2;
    private static volatile Parser PARSER = null;
    public static final int REPEATFLAGS_FIELD_NUMBER = 4;
    public static final int REPEATMODE_FIELD_NUMBER = 3;
    public static final int TIME_FIELD_NUMBER = 1;
    private int bitField0_;
    private boolean enabled_;
    private int repeatFlags_;
    private int repeatMode_;
    private XiaomiProto$HourMinute time_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$AlarmDetails.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$AlarmDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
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
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0001\u0001\u1409\u0000\u0002\u1007\u0001\u0003\u100b\u0002\u0004\u100b\u0003", new Object[]{"bitField0_", "time_", "enabled_", "repeatMode_", "repeatFlags_"});
            case 3:
                return new XiaomiProto$AlarmDetails();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$AlarmDetails.class) {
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

    public final boolean getEnabled() {
        return this.enabled_;
    }

    public final int getRepeatFlags() {
        return this.repeatFlags_;
    }

    public final int getRepeatMode() {
        return this.repeatMode_;
    }

    public final XiaomiProto$HourMinute getTime() {
        XiaomiProto$HourMinute time = this.time_;
        return time == null ? XiaomiProto$HourMinute.getDefaultInstance() : time;
    }

    public final boolean hasTime() {
        if ((this.bitField0_ & 1) != 0) {
            return true;
        }
        return false;
    }
}
