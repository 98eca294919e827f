package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$VibrationPatterns extends GeneratedMessageLite {
    public static final int CUSTOMVIBRATIONPATTERN_FIELD_NUMBER = 3;
    private static final XiaomiProto$VibrationPatterns DEFAULT_INSTANCE;
    public static final int NOTIFICATIONTYPE_FIELD_NUMBER = 1;
    private static volatile Parser PARSER = null;
    public static final int UNKNOWN2_FIELD_NUMBER = 2;
    private int bitField0_;
    private ProtobufList notificationType_;
    private ProtobufList customVibrationPattern_;
    private int unknown2_;

    static {
        XiaomiProto$VibrationPatterns instance = new XiaomiProto$VibrationPatterns();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$VibrationPatterns.class, instance);
    }

    public XiaomiProto$VibrationPatterns() {
        ProtobufList protobufArrayList = emptyProtobufList();
        this.notificationType_ = protobufArrayList;
        this.customVibrationPattern_ = protobufArrayList;
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg1, Object unused) {
        int ordinal = methodToInvoke.ordinal();
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal == 2) {
            Object[] objects = {"bitField0_", "notificationType_", XiaomiProto$VibrationNotificationType.class, "unknown2_", "customVibrationPattern_", XiaomiProto$CustomVibrationPattern.class};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\u0002\0\u0001\u001b\u0002\u100b\0\u0003\u001b", objects);
        }
        if (ordinal == 3) {
            return new XiaomiProto$VibrationPatterns();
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
            synchronized (XiaomiProto$VibrationPatterns.class) {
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
