package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$FirmwareInstallResponse extends GeneratedMessageLite {
    private static final XiaomiProto$FirmwareInstallResponse DEFAULT_INSTANCE;
    private static volatile Parser PARSER;
    public static final int STATUS_FIELD_NUMBER = 1;
    private int bitField0_;
    private int status_;

    static {
        XiaomiProto$FirmwareInstallResponse defaultInstance = new XiaomiProto$FirmwareInstallResponse();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$FirmwareInstallResponse.class, defaultInstance);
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
                                synchronized (XiaomiProto$FirmwareInstallResponse.class) {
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
                return new XiaomiProto$FirmwareInstallResponse();
            }
            // Encoded field layout of the message schema
            Object[] fields = {"bitField0_", "status_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                    "\u0001\u0001\0\u0001\u0001\u0001\u0001\0\0\0\u0001\u100b\0", fields);
        }
        return (byte) 1;
    }
}
