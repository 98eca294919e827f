package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$RawSensorBatch extends GeneratedMessageLite {
    public static final int ACCEL_FIELD_NUMBER = 5;
    private static final XiaomiProto$RawSensorBatch DEFAULT_INSTANCE;
    public static final int GYRO_FIELD_NUMBER = 6;
    private static volatile Parser PARSER = null;
    private ProtobufList accel_ = emptyProtobufList();
    private ProtobufList gyro_ = emptyProtobufList();

    static {
        XiaomiProto$RawSensorBatch xiaomiProto$RawSensorBatch = new XiaomiProto$RawSensorBatch();
        DEFAULT_INSTANCE = xiaomiProto$RawSensorBatch;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$RawSensorBatch.class, xiaomiProto$RawSensorBatch);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object message, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"accel_", XiaomiProto$AxisSensor.class, "gyro_", XiaomiProto$AxisSensor.class};
                String info = "\u0001\u0002\u0000\u0000\u0005\u0006\u0002\u0000\u0002\u0000\u0005\u001b\u0006\u001b";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new XiaomiProto$RawSensorBatch();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$RawSensorBatch.class) {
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
