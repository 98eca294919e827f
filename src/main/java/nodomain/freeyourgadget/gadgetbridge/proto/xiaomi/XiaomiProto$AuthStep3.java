package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$AuthStep3 extends GeneratedMessageLite {
    public static final int ENCRYPTEDDEVICEINFO_FIELD_NUMBER = 2;
    public static final int ENCRYPTEDNONCES_FIELD_NUMBER = 1;
    private static final XiaomiProto$AuthStep3 DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private ByteString encryptedNonces_ = ByteString.EMPTY;
    private ByteString encryptedDeviceInfo_;

    static {
        XiaomiProto$AuthStep3 xiaomiProto$AuthStep3 = new XiaomiProto$AuthStep3();
        DEFAULT_INSTANCE = xiaomiProto$AuthStep3;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$AuthStep3.class, xiaomiProto$AuthStep3);
    }

    public XiaomiProto$AuthStep3() {
        ByteString byteString = ByteString.EMPTY;
        this.encryptedDeviceInfo_ = byteString;
    }

    public static XiaomiProto$AuthStep3$Builder newBuilder() {
        return (XiaomiProto$AuthStep3$Builder) DEFAULT_INSTANCE.createBuilder();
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u150a\0\u0002\u150a\u0001", new Object[]{"bitField0_", "encryptedNonces_", "encryptedDeviceInfo_"});
            case 3:
                return new XiaomiProto$AuthStep3();
            case 4:
                return new XiaomiProto$AuthStep3$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (XiaomiProto$AuthStep3.class) {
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

    public final void setEncryptedDeviceInfo$1(ByteString byteString) {
        this.bitField0_ |= 2;
        this.encryptedDeviceInfo_ = byteString;
    }

    public final void setEncryptedNonces$1(ByteString byteString) {
        this.bitField0_ |= 1;
        this.encryptedNonces_ = byteString;
    }
}
