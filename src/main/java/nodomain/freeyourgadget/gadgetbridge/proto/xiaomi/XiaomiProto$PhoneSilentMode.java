package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$PhoneSilentMode extends GeneratedMessageLite {
    private int bitField0_;
    private boolean silent_;
    private static volatile Parser PARSER;
    private static final XiaomiProto$PhoneSilentMode DEFAULT_INSTANCE = new XiaomiProto$PhoneSilentMode();
    public static final int SILENT_FIELD_NUMBER = 1;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$PhoneSilentMode.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$PhoneSilentMode$Builder newBuilder() {
        return (XiaomiProto$PhoneSilentMode$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object generatedMessageLite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] fields = {"bitField0_", "silent_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u1007\u0000", fields);
            case 3:
                return new XiaomiProto$PhoneSilentMode();
            case 4:
                return new XiaomiProto$PhoneSilentMode$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$PhoneSilentMode.class) {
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

    public final void setSilent(boolean silent) {
        this.bitField0_ |= 1;
        this.silent_ = silent;
    }
}
