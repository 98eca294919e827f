package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$RawSensorAck extends GeneratedMessageLite {
    public static final int COUNTER_FIELD_NUMBER = 1;
    private static final XiaomiProto$RawSensorAck DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int UNKNOWN2_FIELD_NUMBER = 2;
    public static final int UNKNOWN3_FIELD_NUMBER = 3;
    private int bitField0_;
    private int counter_;
    private int unknown2_;
    private int unknown3_;

    static {
        XiaomiProto$RawSensorAck xiaomiProto$RawSensorAck = new XiaomiProto$RawSensorAck();
        DEFAULT_INSTANCE = xiaomiProto$RawSensorAck;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$RawSensorAck.class, xiaomiProto$RawSensorAck);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object message, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"bitField0_", "counter_", "unknown2_", "unknown3_"};
                String info = "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u100b\u0002";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new XiaomiProto$RawSensorAck();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$RawSensorAck.class) {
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
