package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$NotificationIconRequest extends GeneratedMessageLite {
    private static volatile Parser PARSER;
    public static final int PIXELFORMAT_FIELD_NUMBER = 2;
    public static final int SIZE_FIELD_NUMBER = 3;
    public static final int STATUS_FIELD_NUMBER = 1;
    private static final XiaomiProto$NotificationIconRequest DEFAULT_INSTANCE = new XiaomiProto$NotificationIconRequest();
    private int bitField0_;
    private int pixelFormat_;
    private int size_;
    private int status_;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$NotificationIconRequest.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$NotificationIconRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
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
                                synchronized (XiaomiProto$NotificationIconRequest.class) {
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
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            }
            return new XiaomiProto$NotificationIconRequest();
        }
        Object[] objects = {"bitField0_", "status_", "pixelFormat_", "size_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u100b\u0002", objects);
    }

    public final int getPixelFormat() {
        return this.pixelFormat_;
    }

    public final int getSize() {
        return this.size_;
    }

    public final int getStatus() {
        return this.status_;
    }
}
