package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$VibrationNotificationType extends GeneratedMessageLite {
    private static final XiaomiProto$VibrationNotificationType DEFAULT_INSTANCE;
    public static final int NOTIFICATIONTYPE_FIELD_NUMBER = 1;
    private static volatile Parser PARSER = null;
    public static final int PRESET_FIELD_NUMBER = 2;
    private int bitField0_;
    private int notificationType_;
    private int preset_;

    static {
        XiaomiProto$VibrationNotificationType instance = new XiaomiProto$VibrationNotificationType();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$VibrationNotificationType.class, instance);
    }

    public XiaomiProto$VibrationNotificationType() {
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg1, Object unused) {
        int ordinal = methodToInvoke.ordinal();
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal == 2) {
            Object[] objects = {"bitField0_", "notificationType_", "preset_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\0\u0001\u100b\0\u0002\u100b\u0001", objects);
        }
        if (ordinal == 3) {
            return new XiaomiProto$VibrationNotificationType();
        }
        if (ordinal == 4) {
            return new XiaomiProto$Stress$Builder(DEFAULT_INSTANCE);
        }
        if (ordinal == 5) {
            return DEFAULT_INSTANCE;
        }
        if (ordinal != 6) {
            throw null;
        }
        Parser parser = PARSER;
        if (parser == null) {
            synchronized (XiaomiProto$VibrationNotificationType.class) {
                Parser parser2 = PARSER;
                if (parser2 == null) {
                    parser2 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                    PARSER = parser2;
                }
                parser = parser2;
            }
        }
        return parser;
    }
}
