package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$AuthStep4 extends GeneratedMessageLite {
    private static final XiaomiProto$AuthStep4 DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int UNKNOWN1_FIELD_NUMBER = 1;
    public static final int UNKNOWN2_FIELD_NUMBER = 2;
    private int bitField0_;
    private int unknown1_;
    private int unknown2_;
    private byte memoizedIsInitialized = 2;

    static {
        XiaomiProto$AuthStep4 xiaomiProto$AuthStep4 = new XiaomiProto$AuthStep4();
        DEFAULT_INSTANCE = xiaomiProto$AuthStep4;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$AuthStep4.class, xiaomiProto$AuthStep4);
    }

    public static XiaomiProto$AuthStep4 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object obj, Object unused) {
        Parser parser;
        switch (i.ordinal()) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 1:
                this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
                return null;
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0001\u0001\u150b\0\u0002\u100b\u0001", new Object[]{"bitField0_", "unknown1_", "unknown2_"});
            case 3:
                return new XiaomiProto$AuthStep4();
            case 4:
                return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (XiaomiProto$AuthStep4.class) {
                    parser = PARSER;
                    if (parser == null) {
                        parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        PARSER = parser;
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public final int getUnknown1() {
        return this.unknown1_;
    }
}
