package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Spo2AlarmLow extends GeneratedMessageLite {
    public static final int ALARMLOWENABLED_FIELD_NUMBER = 1;
    public static final int ALARMLOWTHRESHOLD_FIELD_NUMBER = 2;
    private static final XiaomiProto$Spo2AlarmLow DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    private boolean alarmLowEnabled_;
    private int alarmLowThreshold_;
    private int bitField0_;

    static {
        XiaomiProto$Spo2AlarmLow instance = new XiaomiProto$Spo2AlarmLow();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Spo2AlarmLow.class, instance);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object lite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2: {
                Object[] objects = {"bitField0_", "alarmLowEnabled_", "alarmLowThreshold_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\0\u0001\u1007\0\u0002\u100b\u0001", objects);
            }
            case 3:
                return new XiaomiProto$Spo2AlarmLow();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Spo2AlarmLow.class) {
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
