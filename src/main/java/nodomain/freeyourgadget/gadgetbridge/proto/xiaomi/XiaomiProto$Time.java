package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Time extends GeneratedMessageLite {
    public static final int HOUR_FIELD_NUMBER = 1;
    public static final int MILLISECOND_FIELD_NUMBER = 4;
    public static final int MINUTE_FIELD_NUMBER = 2;
    private static volatile Parser PARSER = null;
    public static final int SECOND_FIELD_NUMBER = 3;
    private static final XiaomiProto$Time DEFAULT_INSTANCE = new XiaomiProto$Time();
    private int bitField0_;
    private int hour_;
    private int millisecond_;
    private int minute_;
    private int second_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Time.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$Time$Builder newBuilder() {
        return (XiaomiProto$Time$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                // memoized initialization state
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (arg == null ? 0 : 1);
                return null;
            case 2:
                // field layout for the message schema
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0002\u0001\u150b\u0000\u0002\u150b\u0001\u0003\u100b\u0002\u0004\u100b\u0003", new Object[]{"bitField0_", "hour_", "minute_", "second_", "millisecond_"});
            case 3:
                return new XiaomiProto$Time();
            case 4:
                return new XiaomiProto$Time$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // lazily created parser
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Time.class) {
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

    public final void setHour$1(int hour) {
        this.bitField0_ |= 1;
        this.hour_ = hour;
    }

    public final void setMillisecond(int millisecond) {
        this.bitField0_ |= 8;
        this.millisecond_ = millisecond;
    }

    public final void setMinute$1(int minute) {
        this.bitField0_ |= 2;
        this.minute_ = minute;
    }

    public final void setSecond(int second) {
        this.bitField0_ |= 4;
        this.second_ = second;
    }
}
