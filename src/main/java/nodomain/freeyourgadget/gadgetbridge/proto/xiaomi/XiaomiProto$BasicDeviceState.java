package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$BasicDeviceState extends GeneratedMessageLite {
    public static final int ACTIVITYSTATE_FIELD_NUMBER = 5;
    public static final int BATTERYLEVEL_FIELD_NUMBER = 2;
    private static final XiaomiProto$BasicDeviceState DEFAULT_INSTANCE;
    public static final int ISCHARGING_FIELD_NUMBER = 1;
    public static final int ISUSERASLEEP_FIELD_NUMBER = 4;
    public static final int ISWORN_FIELD_NUMBER = 3;
    private static volatile Parser PARSER = null;
    private XiaomiProto$DeviceActivityState activityState_;
    private int batteryLevel_;
    private int bitField0_;
    private boolean isCharging_;
    private boolean isUserAsleep_;
    private boolean isWorn_;
    private byte memoizedIsInitialized = 2;

    static {
        XiaomiProto$BasicDeviceState xiaomiProto$BasicDeviceState = new XiaomiProto$BasicDeviceState();
        DEFAULT_INSTANCE = xiaomiProto$BasicDeviceState;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$BasicDeviceState.class, xiaomiProto$BasicDeviceState);
    }

    public static XiaomiProto$BasicDeviceState getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object obj, Object unused) {
        Parser parser;
        switch (i.ordinal()) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 1:
                this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
                return null;
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0005\0\u0001\u0001\u0005\u0005\0\0\u0003\u0001\u1507\0\u0002\u100b\u0001\u0003\u1507\u0002\u0004\u1507\u0003\u0005\u1009\u0004", new Object[]{"bitField0_", "isCharging_", "batteryLevel_", "isWorn_", "isUserAsleep_", "activityState_"});
            case 3:
                return new XiaomiProto$BasicDeviceState();
            case 4:
                return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (XiaomiProto$BasicDeviceState.class) {
                    parser = PARSER;
                    if (parser == null) {
                        parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        PARSER = parser;
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public final boolean getIsUserAsleep() {
        return this.isUserAsleep_;
    }

    public final int getBatteryLevel() {
        return this.batteryLevel_;
    }

    public final boolean hasBatteryLevel() {
        return (this.bitField0_ & 2) != 0;
    }
}
