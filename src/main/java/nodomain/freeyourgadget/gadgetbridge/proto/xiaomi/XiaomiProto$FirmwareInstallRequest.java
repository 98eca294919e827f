package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$FirmwareInstallRequest extends GeneratedMessageLite {
    private static final XiaomiProto$FirmwareInstallRequest DEFAULT_INSTANCE;
    public static final int MD5_FIELD_NUMBER = 4;
    private static volatile Parser PARSER;
    public static final int UNKNOWN1_FIELD_NUMBER = 1;
    public static final int UNKNOWN2_FIELD_NUMBER = 2;
    public static final int VERSION_FIELD_NUMBER = 3;
    private int bitField0_;
    private String md5_ = "";
    private int unknown1_;
    private int unknown2_;
    private String version_ = "";

    static {
        XiaomiProto$FirmwareInstallRequest defaultInstance = new XiaomiProto$FirmwareInstallRequest();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$FirmwareInstallRequest.class, defaultInstance);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        int ordinal = method.ordinal();
        if (ordinal != 0) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    if (ordinal != 4) {
                        if (ordinal != 5) {
                            if (ordinal != 6) {
                                throw null;
                            }
                            Parser parser = PARSER;
                            if (parser == null) {
                                Parser newParser;
                                synchronized (XiaomiProto$FirmwareInstallRequest.class) {
                                    newParser = PARSER;
                                    if (newParser == null) {
                                        newParser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                        PARSER = newParser;
                                    }
                                }
                                return newParser;
                            }
                            return parser;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
                }
                return new XiaomiProto$FirmwareInstallRequest();
            }
            // Encoded field layout of the message schema
            Object[] fields = {"bitField0_", "unknown1_", "unknown2_", "version_", "md5_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                    "\u0001\u0004\0\u0001\u0001\u0004\u0004\0\0\0\u0001\u100b\0\u0002\u100b\u0001\u0003\u1008\u0002\u0004\u1008\u0003",
                    fields);
        }
        return (byte) 1;
    }
}
