package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$SpO2 extends GeneratedMessageLite {
    public static final int ALARMLOW_FIELD_NUMBER = 4;
    private static final XiaomiProto$SpO2 DEFAULT_INSTANCE;
    public static final int MODE_FIELD_NUMBER = 2;
    private static volatile Parser PARSER = null;
    public static final int UNKNOWN1_FIELD_NUMBER = 1;
    private XiaomiProto$Spo2AlarmLow alarmLow_;
    private int bitField0_;
    private int mode_;
    private int unknown1_;

    static {
        XiaomiProto$SpO2 instance = new XiaomiProto$SpO2();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$SpO2.class, instance);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object lite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2: {
                Object[] objects = {"bitField0_", "unknown1_", "mode_", XiaomiProto$Spo2Mode$Spo2ModeVerifier.INSTANCE,
                        "alarmLow_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0001\u0003\0\u0001\u0001\u0004\u0003\0\0\0\u0001\u100b\0\u0002\u180c\u0001\u0004\u1009\u0002",
                        objects);
            }
            case 3:
                return new XiaomiProto$SpO2();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$SpO2.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default:
                throw null;
        }
    }
}
