package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$AxisSensor extends GeneratedMessageLite {
    private static final XiaomiProto$AxisSensor DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int TIMESTAMP_FIELD_NUMBER = 1;
    public static final int X_FIELD_NUMBER = 2;
    public static final int Y_FIELD_NUMBER = 3;
    public static final int Z_FIELD_NUMBER = 4;
    private int bitField0_;
    private long timestamp_;
    private float x_;
    private float y_;
    private float z_;

    static {
        XiaomiProto$AxisSensor xiaomiProto$AxisSensor = new XiaomiProto$AxisSensor();
        DEFAULT_INSTANCE = xiaomiProto$AxisSensor;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$AxisSensor.class, xiaomiProto$AxisSensor);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object obj, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return (byte) 1;
            case 3:
                return new XiaomiProto$AxisSensor();
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u1003\u0000\u0002\u1001\u0001\u0003\u1001\u0002\u0004\u1001\u0003", new Object[]{"bitField0_", "timestamp_", "x_", "y_", "z_"});
            case 4:
                return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$AxisSensor.class) {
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
