package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Auth field 31.
 */
public final class XiaomiProto$WatchNonce extends GeneratedMessageLite {
    private static final XiaomiProto$WatchNonce DEFAULT_INSTANCE = new XiaomiProto$WatchNonce();
    public static final int HMAC_FIELD_NUMBER = 2;
    public static final int NONCE_FIELD_NUMBER = 1;
    private static volatile Parser PARSER = null;
    private int bitField0_;
    private ByteString hmac_ = ByteString.EMPTY;
    private ByteString nonce_ = ByteString.EMPTY;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WatchNonce.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WatchNonce getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (arg == null ? 0 : 1);
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0002\u0001\u150a\u0000\u0002\u150a\u0001", new Object[]{"bitField0_", "nonce_", "hmac_"});
            case 3:
                return new XiaomiProto$WatchNonce();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$WatchNonce.class) {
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

    public final ByteString getNonce() {
        return nonce_;
    }

    public final ByteString getHmac() {
        return hmac_;
    }
}
