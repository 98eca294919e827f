package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$PhoneSilentModeSet extends GeneratedMessageLite {
    private int bitField0_;
    private XiaomiProto$PhoneSilentMode phoneSilentMode_;
    private static volatile Parser PARSER;
    public static final int PHONESILENTMODE_FIELD_NUMBER = 1;
    private static final XiaomiProto$PhoneSilentModeSet DEFAULT_INSTANCE = new XiaomiProto$PhoneSilentModeSet();

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$PhoneSilentModeSet.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$PhoneSilentModeSet$Builder newBuilder() {
        return (XiaomiProto$PhoneSilentModeSet$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object generatedMessageLite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] fields = {"bitField0_", "phoneSilentMode_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u1009\u0000", fields);
            case 3:
                return new XiaomiProto$PhoneSilentModeSet();
            case 4:
                return new XiaomiProto$PhoneSilentModeSet$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$PhoneSilentModeSet.class) {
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

    public final void setPhoneSilentMode(XiaomiProto$PhoneSilentMode phoneSilentMode) {
        this.phoneSilentMode_ = phoneSilentMode;
        this.bitField0_ |= 1;
    }
}
