package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$NotificationId extends GeneratedMessageLite {
    public static final int ID_FIELD_NUMBER = 1;
    public static final int KEY_FIELD_NUMBER = 4;
    public static final int PACKAGE_FIELD_NUMBER = 2;
    private static volatile Parser PARSER;
    private static final XiaomiProto$NotificationId DEFAULT_INSTANCE = new XiaomiProto$NotificationId();
    private int bitField0_;
    private int id_;
    private String package_ = "";
    private String key_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$NotificationId.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$NotificationId$Builder newBuilder() {
        return (XiaomiProto$NotificationId$Builder) DEFAULT_INSTANCE.createBuilder();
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
                                synchronized (XiaomiProto$NotificationId.class) {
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
                return new XiaomiProto$NotificationId$Builder(DEFAULT_INSTANCE);
            }
            return new XiaomiProto$NotificationId();
        }
        Object[] objects = {"bitField0_", "id_", "package_", "key_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0004\u0003\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u1008\u0001\u0004\u1008\u0002", objects);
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

    public final void setId$1$1(int id) {
        this.bitField0_ |= 1;
        this.id_ = id;
    }

    public final void setKey$1(String key) {
        key.getClass();
        this.bitField0_ |= 4;
        this.key_ = key;
    }

    public final void setPackage$2$1(String packageName) {
        packageName.getClass();
        this.bitField0_ |= 2;
        this.package_ = packageName;
    }
}
