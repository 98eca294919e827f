package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$NotificationReply extends GeneratedMessageLite {
    public static final int MESSAGE_FIELD_NUMBER = 2;
    public static final int NUMBER_FIELD_NUMBER = 4;
    private static volatile Parser PARSER = null;
    public static final int UNKNOWN1_FIELD_NUMBER = 1;
    public static final int UNKNOWN3_FIELD_NUMBER = 3;
    private static final XiaomiProto$NotificationReply DEFAULT_INSTANCE = new XiaomiProto$NotificationReply();
    private int bitField0_;
    private int unknown1_;
    private int unknown3_;
    private String message_ = "";
    private String number_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$NotificationReply.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$NotificationReply getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        int ordinal = method.ordinal();
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal != 2) {
            if (ordinal != 3) {
                if (ordinal != 4) {
                    if (ordinal != 5) {
                        if (ordinal == 6) {
                            Parser parser = PARSER;
                            if (parser == null) {
                                synchronized (XiaomiProto$NotificationReply.class) {
                                    Parser existing = PARSER;
                                    parser = existing;
                                    if (existing == null) {
                                        parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                        PARSER = parser;
                                    }
                                }
                            }
                            return parser;
                        }
                        throw null;
                    }
                    return DEFAULT_INSTANCE;
                }
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            }
            return new XiaomiProto$NotificationReply();
        }
        Object[] objects = {"bitField0_", "unknown1_", "message_", "unknown3_", "number_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u1008\u0001\u0003\u100b\u0002\u0004\u1008\u0003", objects);
    }

    public final String getMessage() {
        return this.message_;
    }

    public final String getNumber() {
        return this.number_;
    }
}
