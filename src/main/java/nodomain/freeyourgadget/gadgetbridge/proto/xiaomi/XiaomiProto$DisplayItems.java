package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$DisplayItems extends GeneratedMessageLite {
    private static final XiaomiProto$DisplayItems DEFAULT_INSTANCE;
    public static final int DISPLAYITEM_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    private ProtobufList displayItem_ = emptyProtobufList();

    static {
        XiaomiProto$DisplayItems defaultInstance = new XiaomiProto$DisplayItems();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$DisplayItems.class, defaultInstance);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        int ordinal = method.ordinal();
        if (ordinal != 0) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    if (ordinal != 4) {
                        if (ordinal != 5) {
                            if (ordinal != 6) {
                                throw null;
                            }
                            Parser parser = PARSER;
                            if (parser == null) {
                                Parser newParser;
                                synchronized (XiaomiProto$DisplayItems.class) {
                                    newParser = PARSER;
                                    if (newParser == null) {
                                        newParser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                        PARSER = newParser;
                                    }
                                }
                                return newParser;
                            }
                            return parser;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
                }
                return new XiaomiProto$DisplayItems();
            }
            // Encoded field layout of the message schema
            Object[] fields = {"displayItem_", XiaomiProto$DisplayItem.class};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                    "\u0001\u0001\0\0\u0001\u0001\u0001\0\u0001\0\u0001\u001b", fields);
        }
        return (byte) 1;
    }
}
