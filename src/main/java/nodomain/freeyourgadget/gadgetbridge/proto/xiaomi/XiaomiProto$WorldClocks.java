package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$WorldClocks extends GeneratedMessageLite {
    private static volatile Parser PARSER = null;
    public static final int WORLDCLOCK_FIELD_NUMBER = 1;
    private ProtobufList worldClock_ = emptyProtobufList();
    private static final XiaomiProto$WorldClocks DEFAULT_INSTANCE = new XiaomiProto$WorldClocks();

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WorldClocks.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg, Object unused) {
        int ordinal = methodToInvoke.ordinal();
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal != 2) {
            if (ordinal != 3) {
                if (ordinal != 4) {
                    if (ordinal != 5) {
                        if (ordinal != 6) {
                            throw null;
                        }
                        Parser parser = PARSER;
                        if (parser == null) {
                            synchronized (XiaomiProto$WorldClocks.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    }
                    return DEFAULT_INSTANCE;
                }
                return new XiaomiProto$Stress$Builder(DEFAULT_INSTANCE);
            }
            return new XiaomiProto$WorldClocks();
        }
        Object[] objects = {"worldClock_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001a", objects);
    }
}
