package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Vibration extends GeneratedMessageLite {
    private static final XiaomiProto$Vibration DEFAULT_INSTANCE;
    public static final int MS_FIELD_NUMBER = 2;
    private static volatile Parser PARSER = null;
    public static final int STRENGTH_FIELD_NUMBER = 3;
    public static final int VIBRATE_FIELD_NUMBER = 1;
    private int bitField0_;
    private int ms_;
    private int strength_;
    private int vibrate_;

    static {
        XiaomiProto$Vibration instance = new XiaomiProto$Vibration();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Vibration.class, instance);
    }

    public XiaomiProto$Vibration() {
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg1, Object unused) {
        int ordinal = methodToInvoke.ordinal();
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal == 2) {
            Object[] objects = {"bitField0_", "vibrate_", "ms_", "strength_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\0\0\u0001\u100b\0\u0002\u100b\u0001\u0003\u100b\u0002", objects);
        }
        if (ordinal == 3) {
            return new XiaomiProto$Vibration();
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
            synchronized (XiaomiProto$Vibration.class) {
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
