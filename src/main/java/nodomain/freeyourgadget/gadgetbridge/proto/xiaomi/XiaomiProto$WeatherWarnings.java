package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherWarnings extends GeneratedMessageLite {
    private static volatile Parser PARSER;
    public static final int WARNING_FIELD_NUMBER = 1;
    private static final XiaomiProto$WeatherWarnings DEFAULT_INSTANCE = new XiaomiProto$WeatherWarnings();
    private byte memoizedIsInitialized = 2;
    private ProtobufList warning_ = emptyProtobufList();

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherWarnings.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WeatherWarnings$Builder newBuilder() {
        return (XiaomiProto$WeatherWarnings$Builder) XiaomiProto$WeatherWarnings.DEFAULT_INSTANCE.createBuilder();
    }

    // Dispatches the protobuf-lite runtime requests by method ordinal
    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (arg == null ? 0 : 1);
                return null;
            case 2: {
                Object[] objects = {"warning_", XiaomiProto$WeatherWarning.class};
                return GeneratedMessageLite.newMessageInfo(XiaomiProto$WeatherWarnings.DEFAULT_INSTANCE,
                        "\u0001\u0001\0\0\u0001\u0001\u0001\0\u0001\u0001\u0001\u041b", objects);
            }
            case 3:
                return new XiaomiProto$WeatherWarnings();
            case 4:
                return new XiaomiProto$WeatherWarnings$Builder(XiaomiProto$WeatherWarnings.DEFAULT_INSTANCE);
            case 5:
                return XiaomiProto$WeatherWarnings.DEFAULT_INSTANCE;
            case 6: {
                Parser parser = XiaomiProto$WeatherWarnings.PARSER;
                if (parser == null) {
                    Parser temp_1;
                    synchronized (XiaomiProto$WeatherWarnings.class) {
                        temp_1 = XiaomiProto$WeatherWarnings.PARSER;
                        if (temp_1 == null) {
                            temp_1 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            XiaomiProto$WeatherWarnings.PARSER = temp_1;
                        }
                    }
                    return temp_1;
                }
                return parser;
            }
            default:
                throw null;
        }
    }
}
