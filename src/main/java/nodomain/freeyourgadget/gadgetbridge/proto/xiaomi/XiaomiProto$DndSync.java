package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$DndSync extends GeneratedMessageLite {
    private static final XiaomiProto$DndSync DEFAULT_INSTANCE;
    public static final int ENABLED_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    private int bitField0_;
    private int enabled_;

    static {
        XiaomiProto$DndSync defaultInstance = new XiaomiProto$DndSync();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$DndSync.class, defaultInstance);
    }

    public static XiaomiProto$DndSync getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$DndSync$Builder newBuilder() {
        return (XiaomiProto$DndSync$Builder) DEFAULT_INSTANCE.createBuilder();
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
                                synchronized (XiaomiProto$DndSync.class) {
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
                    return new XiaomiProto$DndSync$Builder(DEFAULT_INSTANCE);
                }
                return new XiaomiProto$DndSync();
            }
            // Encoded field layout of the message schema
            Object[] fields = {"bitField0_", "enabled_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                    "\u0001\u0001\0\u0001\u0001\u0001\u0001\0\0\0\u0001\u100b\0", fields);
        }
        return (byte) 1;
    }

    public final int getEnabled() {
        return this.enabled_;
    }

    public final void setEnabled$1() {
        this.bitField0_ |= 1;
        this.enabled_ = 1;
    }
}
