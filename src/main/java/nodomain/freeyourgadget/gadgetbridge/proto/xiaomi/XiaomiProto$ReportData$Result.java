package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * System field 51, the band's answer (type 2, subtype 81) to a ReportData.
 */
public final class XiaomiProto$ReportData$Result extends GeneratedMessageLite {
    private static final XiaomiProto$ReportData$Result DEFAULT_INSTANCE = new XiaomiProto$ReportData$Result();
    private static volatile Parser PARSER = null;
    public static final int STATUS_FIELD_NUMBER = 2;
    public static final int TYPE_FIELD_NUMBER = 1;
    private int bitField0_;
    private int status_;
    private int type_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$ReportData$Result.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$ReportData$Result getDefaultInstance() {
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
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0002\u0001\u1d0c\u0000\u0002\u1d0c\u0001", new Object[]{"bitField0_", "type_", XiaomiProto$Spo2Mode$Spo2ModeVerifier.INSTANCE_2, "status_", XiaomiProto$Spo2Mode$Spo2ModeVerifier.INSTANCE_1});
            case 3:
                return new XiaomiProto$ReportData$Result();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$ReportData$Result.class) {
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

    public final XiaomiProto$ReportData$Status getStatus() {
        XiaomiProto$ReportData$Status result = XiaomiProto$ReportData$Status.forNumber(this.status_);
        return result == null ? XiaomiProto$ReportData$Status.OK : result;
    }

    public final XiaomiProto$ReportData$Type getType() {
        XiaomiProto$ReportData$Type result = XiaomiProto$ReportData$Type.forNumber(this.type_);
        return result == null ? XiaomiProto$ReportData$Type.DEVICE_LOG : result;
    }
}
