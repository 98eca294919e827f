package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Auth extends GeneratedMessageLite {
    public static final int AUTHSTEP3_FIELD_NUMBER = 32;
    public static final int AUTHSTEP4_FIELD_NUMBER = 33;
    private static final XiaomiProto$Auth DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int PHONENONCE_FIELD_NUMBER = 30;
    public static final int STATUS_FIELD_NUMBER = 8;
    public static final int USERID_FIELD_NUMBER = 7;
    public static final int WATCHNONCE_FIELD_NUMBER = 31;
    private XiaomiProto$AuthStep3 authStep3_;
    private XiaomiProto$AuthStep4 authStep4_;
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private XiaomiProto$PhoneNonce phoneNonce_;
    private int status_;
    private String userId_ = "";
    private XiaomiProto$WatchNonce watchNonce_;

    static {
        XiaomiProto$Auth xiaomiProto$Auth = new XiaomiProto$Auth();
        DEFAULT_INSTANCE = xiaomiProto$Auth;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Auth.class, xiaomiProto$Auth);
    }

    public static XiaomiProto$Auth getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$Auth$Builder newBuilder() {
        return (XiaomiProto$Auth$Builder) DEFAULT_INSTANCE.createBuilder();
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0006\0\u0001\u0007!\u0006\0\0\u0004\u0007\u1008\0\b\u100b\u0001\u001e\u1409\u0002\u001f\u1409\u0003 \u1409\u0004!\u1409\u0005", new Object[]{"bitField0_", "userId_", "status_", "phoneNonce_", "watchNonce_", "authStep3_", "authStep4_"});
            case 3:
                return new XiaomiProto$Auth();
            case 4:
                return new XiaomiProto$Auth$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser2 = PARSER;
                if (parser2 != null) {
                    return parser2;
                }
                synchronized (XiaomiProto$Auth.class) {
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

    public final XiaomiProto$AuthStep4 getAuthStep4() {
        XiaomiProto$AuthStep4 xiaomiProto$AuthStep4 = this.authStep4_;
        return xiaomiProto$AuthStep4 == null ? XiaomiProto$AuthStep4.getDefaultInstance() : xiaomiProto$AuthStep4;
    }

    public final XiaomiProto$WatchNonce getWatchNonce() {
        XiaomiProto$WatchNonce xiaomiProto$WatchNonce = this.watchNonce_;
        return xiaomiProto$WatchNonce == null ? XiaomiProto$WatchNonce.getDefaultInstance() : xiaomiProto$WatchNonce;
    }

    public final boolean hasAuthStep4() {
        return (this.bitField0_ & 32) != 0;
    }

    public final boolean hasStatus() {
        return (this.bitField0_ & 2) != 0;
    }

    public final boolean hasWatchNonce() {
        return (this.bitField0_ & 8) != 0;
    }

    public final void setAuthStep3(XiaomiProto$AuthStep3 xiaomiProto$AuthStep3) {
        this.authStep3_ = xiaomiProto$AuthStep3;
        this.bitField0_ |= 16;
    }

    public final void setPhoneNonce(XiaomiProto$PhoneNonce xiaomiProto$PhoneNonce) {
        this.phoneNonce_ = xiaomiProto$PhoneNonce;
        this.bitField0_ |= 4;
    }
}
