package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$DeviceInfo extends GeneratedMessageLite {
    private static final XiaomiProto$DeviceInfo DEFAULT_INSTANCE;
    public static final int FIRMWARE_FIELD_NUMBER = 2;
    public static final int MODEL_FIELD_NUMBER = 4;
    private static volatile Parser PARSER = null;
    public static final int SERIALNUMBER_FIELD_NUMBER = 1;
    public static final int UNKNOWN3_FIELD_NUMBER = 3;
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private String serialNumber_ = "";
    private String firmware_ = "";
    private String unknown3_ = "";
    private String model_ = "";

    static {
        XiaomiProto$DeviceInfo instance = new XiaomiProto$DeviceInfo();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$DeviceInfo.class, instance);
    }

    public static XiaomiProto$DeviceInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 1:
                this.memoizedIsInitialized = lite == null ? (byte) 0 : 1;
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0003\u0001\u1508\u0000\u0002\u1508\u0001\u0003\u1008\u0002\u0004\u1508\u0003", new Object[]{"bitField0_", "serialNumber_", "firmware_", "unknown3_", "model_"});
            case 3:
                return new XiaomiProto$DeviceInfo();
            case 4:
                return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$DeviceInfo.class) {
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

    public final String getFirmware() {
        return this.firmware_;
    }

    public final String getModel() {
        return this.model_;
    }

    public final String getSerialNumber() {
        return this.serialNumber_;
    }
}
