package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import android.os.Build;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$AuthDeviceInfo extends GeneratedMessageLite {
    public static final int PHONEAPILEVEL_FIELD_NUMBER = 2;
    public static final int PHONENAME_FIELD_NUMBER = 3;
    public static final int REGION_FIELD_NUMBER = 5;
    public static final int UNKNOWN1_FIELD_NUMBER = 1;
    public static final int UNKNOWN3_FIELD_NUMBER = 4;
    private static final XiaomiProto$AuthDeviceInfo DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    private int bitField0_;
    private float phoneApiLevel_;
    private int unknown1_;
    private int unknown3_;
    private byte memoizedIsInitialized = 2;
    private String phoneName_ = "";
    private String region_ = "";

    static {
        XiaomiProto$AuthDeviceInfo xiaomiProto$AuthDeviceInfo = new XiaomiProto$AuthDeviceInfo();
        DEFAULT_INSTANCE = xiaomiProto$AuthDeviceInfo;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$AuthDeviceInfo.class, xiaomiProto$AuthDeviceInfo);
    }

    public static XiaomiProto$AuthDeviceInfo$Builder newBuilder() {
        return (XiaomiProto$AuthDeviceInfo$Builder) DEFAULT_INSTANCE.createBuilder();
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0005\0\u0001\u0001\u0005\u0005\0\0\u0005\u0001\u150b\0\u0002\u1501\u0001\u0003\u1508\u0002\u0004\u150b\u0003\u0005\u1508\u0004", new Object[]{"bitField0_", "unknown1_", "phoneApiLevel_", "phoneName_", "unknown3_", "region_"});
            case 3:
                return new XiaomiProto$AuthDeviceInfo();
            case 4:
                return new XiaomiProto$AuthDeviceInfo$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (XiaomiProto$AuthDeviceInfo.class) {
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

    public final void setPhoneApiLevel$1(float f) {
        this.bitField0_ |= 2;
        this.phoneApiLevel_ = f;
    }

    public final void setPhoneName$1() {
        String str = Build.MODEL;
        str.getClass();
        this.bitField0_ |= 4;
        this.phoneName_ = str;
    }

    public final void setRegion$1(String str) {
        str.getClass();
        this.bitField0_ |= 16;
        this.region_ = str;
    }

    public final void setUnknown1$1$1() {
        this.bitField0_ |= 1;
        this.unknown1_ = 0;
    }

    public final void setUnknown3$1(int i) {
        this.bitField0_ |= 8;
        this.unknown3_ = i;
    }
}
