package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Date extends GeneratedMessageLite {
    public static final int DAY_FIELD_NUMBER = 3;
    private static final XiaomiProto$Date DEFAULT_INSTANCE;
    public static final int MONTH_FIELD_NUMBER = 2;
    private static volatile Parser PARSER = null;
    public static final int YEAR_FIELD_NUMBER = 1;
    private int bitField0_;
    private int day_;
    private byte memoizedIsInitialized = 2;
    private int month_;
    private int year_;

    static {
        XiaomiProto$Date instance = new XiaomiProto$Date();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Date.class, instance);
    }

    public static XiaomiProto$Date$Builder newBuilder() {
        return (XiaomiProto$Date$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 1:
                this.memoizedIsInitialized = lite == null ? (byte) 0 : 1;
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0003\u0001\u150b\u0000\u0002\u150b\u0001\u0003\u150b\u0002", new Object[]{"bitField0_", "year_", "month_", "day_"});
            case 3:
                return new XiaomiProto$Date();
            case 4:
                return new XiaomiProto$Date$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Date.class) {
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

    public final void setDay(int i) {
        this.bitField0_ |= 4;
        this.day_ = i;
    }

    public final void setMonth(int i) {
        this.bitField0_ |= 2;
        this.month_ = i;
    }

    public final void setYear(int i) {
        this.bitField0_ |= 1;
        this.year_ = i;
    }
}
