package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherPrefs extends GeneratedMessageLite {
    private static volatile Parser PARSER;
    public static final int TEMPERATURESCALE_FIELD_NUMBER = 1;
    public static final int WEATHERWARNINGSENABLED_FIELD_NUMBER = 2;
    private static final XiaomiProto$WeatherPrefs DEFAULT_INSTANCE = new XiaomiProto$WeatherPrefs();
    private int bitField0_;
    private int temperatureScale_;
    private int weatherWarningsEnabled_;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherPrefs.class, DEFAULT_INSTANCE);
    }

    // Dispatches the protobuf-lite runtime requests by method ordinal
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
                            Parser parser = XiaomiProto$WeatherPrefs.PARSER;
                            if (parser == null) {
                                Parser temp_1;
                                synchronized (XiaomiProto$WeatherPrefs.class) {
                                    temp_1 = XiaomiProto$WeatherPrefs.PARSER;
                                    if (temp_1 == null) {
                                        temp_1 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                        XiaomiProto$WeatherPrefs.PARSER = temp_1;
                                    }
                                }
                                return temp_1;
                            }
                            return parser;
                        }
                        return XiaomiProto$WeatherPrefs.DEFAULT_INSTANCE;
                    }
                    return new XiaomiProto$Stress$Builder(XiaomiProto$WeatherPrefs.DEFAULT_INSTANCE);
                }
                return new XiaomiProto$WeatherPrefs();
            }
            Object[] objects = {"bitField0_", "temperatureScale_", "weatherWarningsEnabled_"};
            return GeneratedMessageLite.newMessageInfo(XiaomiProto$WeatherPrefs.DEFAULT_INSTANCE,
                    "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\0\u0001\u100b\0\u0002\u100b\u0001", objects);
        }
        return (byte) 1;
    }
}
