package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$RelaxReminder extends GeneratedMessageLite {
    public static final int ENABLED_FIELD_NUMBER = 1;
    private static final XiaomiProto$RelaxReminder DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int UNKNOWN2_FIELD_NUMBER = 2;
    private int bitField0_;
    private boolean enabled_;
    private int unknown2_;

    static {
        XiaomiProto$RelaxReminder xiaomiProto$RelaxReminder = new XiaomiProto$RelaxReminder();
        DEFAULT_INSTANCE = xiaomiProto$RelaxReminder;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$RelaxReminder.class, xiaomiProto$RelaxReminder);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object message, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"bitField0_", "enabled_", "unknown2_"};
                String info = "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u1007\u0000\u0002\u100b\u0001";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new XiaomiProto$RelaxReminder();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$RelaxReminder.class) {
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
