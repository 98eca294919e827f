package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$SleepMode extends GeneratedMessageLite {
    public static final int ENABLED_FIELD_NUMBER = 1;
    private static final XiaomiProto$SleepMode DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int SCHEDULE_FIELD_NUMBER = 2;
    private int bitField0_;
    private boolean enabled_;
    private XiaomiProto$SleepModeSchedule schedule_;
    private byte memoizedIsInitialized = 2;

    static {
        XiaomiProto$SleepMode instance = new XiaomiProto$SleepMode();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$SleepMode.class, instance);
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
                Object[] objects = {"bitField0_", "enabled_", "schedule_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u1507\0\u0002\u1409\u0001", objects);
            }
            case 3:
                return new XiaomiProto$SleepMode();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$SleepMode.class) {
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
