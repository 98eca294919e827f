package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$NotificationIconPackage extends GeneratedMessageLite {
    public static final int PACKAGE_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    private static final XiaomiProto$NotificationIconPackage DEFAULT_INSTANCE = new XiaomiProto$NotificationIconPackage();
    private int bitField0_;
    private String package_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$NotificationIconPackage.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$NotificationIconPackage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$NotificationIconPackage$Builder newBuilder() {
        return (XiaomiProto$NotificationIconPackage$Builder) DEFAULT_INSTANCE.createBuilder();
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
                                synchronized (XiaomiProto$NotificationIconPackage.class) {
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
                return new XiaomiProto$NotificationIconPackage$Builder(DEFAULT_INSTANCE);
            }
            return new XiaomiProto$NotificationIconPackage();
        }
        Object[] objects = {"bitField0_", "package_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u1008\u0000", objects);
    }

    public final String getPackage() {
        return this.package_;
    }

    public final void setPackage$1$1(String packageName) {
        this.bitField0_ |= 1;
        this.package_ = packageName;
    }
}
