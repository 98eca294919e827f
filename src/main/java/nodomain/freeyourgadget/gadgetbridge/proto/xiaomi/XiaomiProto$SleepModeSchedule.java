package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$SleepModeSchedule extends GeneratedMessageLite {
    public static final int END_FIELD_NUMBER = 2;
    private static final XiaomiProto$SleepModeSchedule DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int START_FIELD_NUMBER = 1;
    public static final int UNKNOWN3_FIELD_NUMBER = 3;
    private int bitField0_;
    private XiaomiProto$HourMinute end_;
    private XiaomiProto$HourMinute start_;
    private int unknown3_;
    private byte memoizedIsInitialized = 2;

    static {
        XiaomiProto$SleepModeSchedule instance = new XiaomiProto$SleepModeSchedule();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$SleepModeSchedule.class, instance);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object lite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (lite == null ? 0 : 1);
                return null;
            case 2: {
                Object[] objects = {"bitField0_", "start_", "end_", "unknown3_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\0\u0002\u0001\u1409\0\u0002\u1409\u0001\u0003\u100b\u0002",
                        objects);
            }
            case 3:
                return new XiaomiProto$SleepModeSchedule();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$SleepModeSchedule.class) {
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
