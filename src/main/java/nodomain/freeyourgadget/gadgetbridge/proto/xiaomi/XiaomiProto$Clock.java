package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * System field 4.
 */
public final class XiaomiProto$Clock extends GeneratedMessageLite {
    public static final int DATE_FIELD_NUMBER = 1;
    private static final XiaomiProto$Clock DEFAULT_INSTANCE = new XiaomiProto$Clock();
    public static final int ISNOT24HOUR_FIELD_NUMBER = 4;
    private static volatile Parser PARSER = null;
    public static final int TIMEZONE_FIELD_NUMBER = 3;
    public static final int TIME_FIELD_NUMBER = 2;
    private int bitField0_;
    private XiaomiProto$Date date_;
    private boolean isNot24hour_;
    private XiaomiProto$Time time_;
    private XiaomiProto$TimeZone timezone_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Clock.class, DEFAULT_INSTANCE);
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
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0003\u0001\u1409\u0000\u0002\u1409\u0001\u0003\u1409\u0002\u0004\u1007\u0003", new Object[]{"bitField0_", "date_", "time_", "timezone_", "isNot24hour_"});
            case 3:
                return new XiaomiProto$Clock();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Clock.class) {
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

    public static XiaomiProto$Rpk$Builder newBuilder() {
        return (XiaomiProto$Rpk$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void setDate(XiaomiProto$Date date) {
        this.date_ = date;
        this.bitField0_ |= 1;
    }

    public final void setTime(XiaomiProto$Time time) {
        this.time_ = time;
        this.bitField0_ |= 2;
    }

    public final void setTimezone(XiaomiProto$TimeZone timezone) {
        this.timezone_ = timezone;
        this.bitField0_ |= 4;
    }

    public final void setIsNot24hour(boolean isNot24hour) {
        this.isNot24hour_ = isNot24hour;
        this.bitField0_ |= 8;
    }
}
