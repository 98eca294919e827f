package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$PhoneNonce extends GeneratedMessageLite {
    private int bitField0_;
    private ByteString nonce_ = ByteString.EMPTY;
    private String deviceId_ = "";
    private byte memoizedIsInitialized = 2;
    private static final XiaomiProto$PhoneNonce DEFAULT_INSTANCE = new XiaomiProto$PhoneNonce();
    private static volatile Parser PARSER;
    public static final int NONCE_FIELD_NUMBER = 1;
    public static final int DEVICEID_FIELD_NUMBER = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$PhoneNonce.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$PhoneNonce$Builder newBuilder() {
        return (XiaomiProto$PhoneNonce$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object generatedMessageLite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 1:
                this.memoizedIsInitialized = generatedMessageLite == null ? (byte) 0 : (byte) 1;
                return null;
            case 2:
                Object[] fields = {"bitField0_", "nonce_", "deviceId_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0001\u0001\u150a\u0000\u0002\u1008\u0001", fields);
            case 3:
                return new XiaomiProto$PhoneNonce();
            case 4:
                return new XiaomiProto$PhoneNonce$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$PhoneNonce.class) {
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

    public final void setNonce$1(ByteString nonce) {
        this.bitField0_ |= 1;
        this.nonce_ = nonce;
    }
}
