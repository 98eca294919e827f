package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$DeviceActivityState extends GeneratedMessageLite {
    public static final int ACTIVITYTYPE_FIELD_NUMBER = 1;
    public static final int CURRENTACTIVITYSTATE_FIELD_NUMBER = 2;
    private static final XiaomiProto$DeviceActivityState DEFAULT_INSTANCE;
    private static volatile Parser PARSER;
    private int activityType_;
    private int bitField0_;
    private int currentActivityState_;

    static {
        XiaomiProto$DeviceActivityState instance = new XiaomiProto$DeviceActivityState();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$DeviceActivityState.class, instance);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100b\u0001", new Object[]{"bitField0_", "activityType_", "currentActivityState_"});
            case 3:
                return new XiaomiProto$DeviceActivityState();
            case 4:
                return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$DeviceActivityState.class) {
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
