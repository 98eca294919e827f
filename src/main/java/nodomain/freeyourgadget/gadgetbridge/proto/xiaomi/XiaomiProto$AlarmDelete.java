package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.Parser;

/**
 * Schedule field 5.
 */
public final class XiaomiProto$AlarmDelete extends GeneratedMessageLite {
    private static final XiaomiProto$AlarmDelete DEFAULT_INSTANCE = new XiaomiProto$AlarmDelete();
    private static volatile Parser PARSER = null;
    private Internal.IntList id_ = GeneratedMessageLite.emptyIntList();

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$AlarmDelete.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001d", new Object[]{"id_"});
            case 3:
                return new XiaomiProto$AlarmDelete();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$AlarmDelete.class) {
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

    public static XiaomiProto$Rpk$Builder newBuilder() {
        return (XiaomiProto$Rpk$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void addId(int id) {
        if (!id_.isModifiable()) id_ = GeneratedMessageLite.mutableCopy(id_);
        id_.addInt(id);
    }
}
