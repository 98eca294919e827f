package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Health field 5, sent with the 8/1 activity file list request; unknown1 is 0.
 */
public final class XiaomiProto$ActivitySyncRequestToday extends GeneratedMessageLite {
    private static final XiaomiProto$ActivitySyncRequestToday DEFAULT_INSTANCE = new XiaomiProto$ActivitySyncRequestToday();
    private static volatile Parser PARSER = null;
    public static final int UNKNOWN1_FIELD_NUMBER = 1;
    private int bitField0_;
    private int unknown1_;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$ActivitySyncRequestToday.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$ActivitySyncRequestToday getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$ActivitySyncRequestToday$Builder newBuilder() {
        return (XiaomiProto$ActivitySyncRequestToday$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u100b\u0000", new Object[]{"bitField0_", "unknown1_"});
            case 3:
                return new XiaomiProto$ActivitySyncRequestToday();
            case 4:
                return new XiaomiProto$ActivitySyncRequestToday$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$ActivitySyncRequestToday.class) {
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

    public final int getUnknown1() {
        return this.unknown1_;
    }

    public final void setUnknown1(int unknown1) {
        this.bitField0_ |= 1;
        this.unknown1_ = unknown1;
    }
}
