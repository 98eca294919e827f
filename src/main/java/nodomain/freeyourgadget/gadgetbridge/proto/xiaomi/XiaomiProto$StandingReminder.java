package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$StandingReminder extends GeneratedMessageLite {
    public static final int DNDEND_FIELD_NUMBER = 7;
    public static final int DNDSTART_FIELD_NUMBER = 6;
    public static final int DND_FIELD_NUMBER = 4;
    public static final int ENABLED_FIELD_NUMBER = 1;
    public static final int END_FIELD_NUMBER = 3;
    private static volatile Parser PARSER = null;
    public static final int START_FIELD_NUMBER = 2;
    private static final XiaomiProto$StandingReminder DEFAULT_INSTANCE = new XiaomiProto$StandingReminder();
    private int bitField0_;
    private XiaomiProto$HourMinute dndEnd_;
    private XiaomiProto$HourMinute dndStart_;
    private boolean dnd_;
    private boolean enabled_;
    private XiaomiProto$HourMinute end_;
    private XiaomiProto$HourMinute start_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$StandingReminder.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                // memoized initialization state
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (arg == null ? 0 : 1);
                return null;
            case 2:
                // field layout for the message schema
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0006\u0000\u0001\u0001\u0007\u0006\u0000\u0000\u0004\u0001\u1007\u0000\u0002\u1409\u0001\u0003\u1409\u0002\u0004\u1007\u0003\u0006\u1409\u0004\u0007\u1409\u0005", new Object[]{"bitField0_", "enabled_", "start_", "end_", "dnd_", "dndStart_", "dndEnd_"});
            case 3:
                return new XiaomiProto$StandingReminder();
            case 4:
                return new XiaomiProto$Stress$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // lazily created parser
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$StandingReminder.class) {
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
