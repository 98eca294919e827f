package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Password extends GeneratedMessageLite {
    private int bitField0_;
    private int state_;
    private int unknown3_;
    private static volatile Parser PARSER;
    private static final XiaomiProto$Password DEFAULT_INSTANCE = new XiaomiProto$Password();
    public static final int STATE_FIELD_NUMBER = 1;
    private String password_ = "";
    public static final int PASSWORD_FIELD_NUMBER = 2;
    public static final int UNKNOWN3_FIELD_NUMBER = 3;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Password.class, DEFAULT_INSTANCE);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object generatedMessageLite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] fields = {"bitField0_", "state_", "password_", "unknown3_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u1008\u0001\u0003\u100b\u0002", fields);
            case 3:
                return new XiaomiProto$Password();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Password.class) {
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
}
