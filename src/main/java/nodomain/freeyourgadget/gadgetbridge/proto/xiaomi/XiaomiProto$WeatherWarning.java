package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherWarning extends GeneratedMessageLite {
    public static final int DESCRIPTION_FIELD_NUMBER = 4;
    public static final int ID_FIELD_NUMBER = 5;
    public static final int LEVEL_FIELD_NUMBER = 2;
    private static volatile Parser PARSER;
    public static final int TITLE_FIELD_NUMBER = 3;
    public static final int TYPE_FIELD_NUMBER = 1;
    private static final XiaomiProto$WeatherWarning DEFAULT_INSTANCE = new XiaomiProto$WeatherWarning();
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private String type_ = "";
    private String level_ = "";
    private String title_ = "";
    private String description_ = "";
    private String id_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherWarning.class, DEFAULT_INSTANCE);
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
                Object[] objects = {"bitField0_", "type_", "level_", "title_", "description_", "id_"};
                return GeneratedMessageLite.newMessageInfo(XiaomiProto$WeatherWarning.DEFAULT_INSTANCE,
                        "\u0001\u0005\0\u0001\u0001\u0005\u0005\0\0\u0002\u0001\u1508\0\u0002\u1508\u0001\u0003\u1008\u0002\u0004\u1008\u0003\u0005\u1008\u0004",
                        objects);
            }
            case 3:
                return new XiaomiProto$WeatherWarning();
            case 4:
                return new XiaomiProto$Stress$Builder(XiaomiProto$WeatherWarning.DEFAULT_INSTANCE);
            case 5:
                return XiaomiProto$WeatherWarning.DEFAULT_INSTANCE;
            case 6: {
                Parser parser = XiaomiProto$WeatherWarning.PARSER;
                if (parser == null) {
                    Parser temp_1;
                    synchronized (XiaomiProto$WeatherWarning.class) {
                        temp_1 = XiaomiProto$WeatherWarning.PARSER;
                        if (temp_1 == null) {
                            temp_1 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            XiaomiProto$WeatherWarning.PARSER = temp_1;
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
