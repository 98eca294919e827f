package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * System field 50, sent with type 2, subtype 80. setType() always asks for the device log.
 */
public final class XiaomiProto$ReportData extends GeneratedMessageLite {
    private static final XiaomiProto$ReportData DEFAULT_INSTANCE = new XiaomiProto$ReportData();
    private static volatile Parser PARSER = null;
    public static final int TYPE_FIELD_NUMBER = 1;
    private int bitField0_;
    private int type_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$ReportData.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$ReportData$Builder newBuilder() {
        return (XiaomiProto$ReportData$Builder) DEFAULT_INSTANCE.createBuilder();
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
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0001\u0001\u1d0c\u0000", new Object[]{"bitField0_", "type_", XiaomiProto$Spo2Mode$Spo2ModeVerifier.INSTANCE_2});
            case 3:
                return new XiaomiProto$ReportData();
            case 4:
                return new XiaomiProto$ReportData$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$ReportData.class) {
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

    public final void setType() {
        this.bitField0_ |= 1;
        this.type_ = XiaomiProto$ReportData$Type.DEVICE_LOG.getNumber();
    }
}
