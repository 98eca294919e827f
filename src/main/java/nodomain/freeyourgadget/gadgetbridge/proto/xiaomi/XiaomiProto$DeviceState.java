package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$DeviceState extends GeneratedMessageLite {
    public static final int ACTIVITYSTATE_FIELD_NUMBER = 5;
    public static final int CHARGINGSTATE_FIELD_NUMBER = 1;
    private static final XiaomiProto$DeviceState DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int SLEEPSTATE_FIELD_NUMBER = 3;
    public static final int WARNINGSTATE_FIELD_NUMBER = 4;
    public static final int WEARINGSTATE_FIELD_NUMBER = 2;
    private XiaomiProto$DeviceActivityState activityState_;
    private int bitField0_;
    private int chargingState_;
    private int sleepState_;
    private int warningState_;
    private int wearingState_;

    static {
        XiaomiProto$DeviceState instance = new XiaomiProto$DeviceState();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$DeviceState.class, instance);
    }

    public static XiaomiProto$DeviceState getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0005\u0000\u0001\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u100b\u0002\u0004\u100b\u0003\u0005\u1009\u0004", new Object[]{"bitField0_", "chargingState_", "wearingState_", "sleepState_", "warningState_", "activityState_"});
            case 3:
                return new XiaomiProto$DeviceState();
            case 4:
                return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$DeviceState.class) {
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

    public final int getSleepState() {
        return this.sleepState_;
    }

    public final boolean hasSleepState() {
        return (this.bitField0_ & 4) != 0;
    }
}
