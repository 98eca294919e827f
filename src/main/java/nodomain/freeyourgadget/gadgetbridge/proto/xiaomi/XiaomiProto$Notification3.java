package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Notification3 extends GeneratedMessageLite {
    public static final int APPNAME_FIELD_NUMBER = 2;
    public static final int BODY_FIELD_NUMBER = 5;
    public static final int CALLSTATE_FIELD_NUMBER = 8;
    public static final int ID_FIELD_NUMBER = 7;
    public static final int KEY_FIELD_NUMBER = 12;
    public static final int OPENONPHONE_FIELD_NUMBER = 13;
    public static final int PACKAGE_FIELD_NUMBER = 1;
    private static volatile Parser PARSER = null;
    public static final int REPLIESALLOWED_FIELD_NUMBER = 11;
    public static final int TIMESTAMP_FIELD_NUMBER = 6;
    public static final int TITLE_FIELD_NUMBER = 3;
    public static final int UNKNOWN4_FIELD_NUMBER = 4;
    private static final XiaomiProto$Notification3 DEFAULT_INSTANCE = new XiaomiProto$Notification3();
    private int bitField0_;
    private int callState_;
    private int id_;
    private boolean openOnPhone_;
    private boolean repliesAllowed_;
    private String package_ = "";
    private String appName_ = "";
    private String title_ = "";
    private String unknown4_ = "";
    private String body_ = "";
    private String timestamp_ = "";
    private String key_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Notification3.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$Notification3 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$Notification3$Builder newBuilder() {
        return (XiaomiProto$Notification3$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void clearBody$1() {
        this.bitField0_ &= -17;
        this.body_ = DEFAULT_INSTANCE.body_;
    }

    public final void clearTitle$1() {
        this.bitField0_ &= -5;
        this.title_ = DEFAULT_INSTANCE.title_;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        int ordinal = method.ordinal();
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal != 2) {
            if (ordinal != 3) {
                if (ordinal != 4) {
                    if (ordinal != 5) {
                        if (ordinal == 6) {
                            Parser parser = PARSER;
                            if (parser == null) {
                                synchronized (XiaomiProto$Notification3.class) {
                                    Parser existing = PARSER;
                                    parser = existing;
                                    if (existing == null) {
                                        parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                        PARSER = parser;
                                    }
                                }
                            }
                            return parser;
                        }
                        throw null;
                    }
                    return DEFAULT_INSTANCE;
                }
                return new XiaomiProto$Notification3$Builder(DEFAULT_INSTANCE);
            }
            return new XiaomiProto$Notification3();
        }
        Object[] objects = {"bitField0_", "package_", "appName_", "title_", "unknown4_", "body_", "timestamp_", "id_", "callState_", "repliesAllowed_", "key_", "openOnPhone_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u000b\u0000\u0001\u0001\r\u000b\u0000\u0000\u0000\u0001\u1008\u0000\u0002\u1008\u0001\u0003\u1008\u0002\u0004\u1008\u0003\u0005\u1008\u0004\u0006\u1008\u0005\u0007\u100b\u0006\b\u100b\u0007\u000b\u1007\b\f\u1008\t\r\u1007\n", objects);
    }

    public final String getAppName() {
        return this.appName_;
    }

    public final String getBody() {
        return this.body_;
    }

    public final int getCallState() {
        return this.callState_;
    }

    public final int getId() {
        return this.id_;
    }

    public final String getKey() {
        return this.key_;
    }

    public final String getPackage() {
        return this.package_;
    }

    public final String getTitle() {
        return this.title_;
    }

    public final void setAppName$1(String appName) {
        appName.getClass();
        this.bitField0_ |= 2;
        this.appName_ = appName;
    }

    public final void setBody$1(String body) {
        body.getClass();
        this.bitField0_ |= 16;
        this.body_ = body;
    }

    public final void setCallState(int callState) {
        this.bitField0_ |= 128;
        this.callState_ = callState;
    }

    public final void setId$1(int id) {
        this.bitField0_ |= 64;
        this.id_ = id;
    }

    public final void setKey(String key) {
        key.getClass();
        this.bitField0_ |= 512;
        this.key_ = key;
    }

    public final void setOpenOnPhone() {
        this.bitField0_ |= 1024;
        this.openOnPhone_ = false;
    }

    public final void setPackage$1(String packageName) {
        packageName.getClass();
        this.bitField0_ |= 1;
        this.package_ = packageName;
    }

    public final void setRepliesAllowed(boolean repliesAllowed) {
        this.bitField0_ |= 256;
        this.repliesAllowed_ = repliesAllowed;
    }

    public final void setTimestamp$1(String timestamp) {
        timestamp.getClass();
        this.bitField0_ |= 32;
        this.timestamp_ = timestamp;
    }

    public final void setTitle$1(String title) {
        title.getClass();
        this.bitField0_ |= 4;
        this.title_ = title;
    }

    public final void setUnknown4$1() {
        this.bitField0_ |= 8;
        this.unknown4_ = "";
    }
}
