package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherSunriseSunset extends GeneratedMessageLite {
    private static volatile Parser PARSER;
    public static final int SUNRISE_FIELD_NUMBER = 1;
    public static final int SUNSET_FIELD_NUMBER = 2;
    private static final XiaomiProto$WeatherSunriseSunset DEFAULT_INSTANCE = new XiaomiProto$WeatherSunriseSunset();
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private String sunrise_ = "";
    private String sunset_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherSunriseSunset.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WeatherSunriseSunset$Builder newBuilder() {
        return (XiaomiProto$WeatherSunriseSunset$Builder) XiaomiProto$WeatherSunriseSunset.DEFAULT_INSTANCE.createBuilder();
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
                Object[] objects = {"bitField0_", "sunrise_", "sunset_"};
                return GeneratedMessageLite.newMessageInfo(XiaomiProto$WeatherSunriseSunset.DEFAULT_INSTANCE,
                        "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u1508\0\u0002\u1508\u0001", objects);
            }
            case 3:
                return new XiaomiProto$WeatherSunriseSunset();
            case 4:
                return new XiaomiProto$WeatherSunriseSunset$Builder(XiaomiProto$WeatherSunriseSunset.DEFAULT_INSTANCE);
            case 5:
                return XiaomiProto$WeatherSunriseSunset.DEFAULT_INSTANCE;
            case 6: {
                Parser parser = XiaomiProto$WeatherSunriseSunset.PARSER;
                if (parser == null) {
                    Parser temp_1;
                    synchronized (XiaomiProto$WeatherSunriseSunset.class) {
                        temp_1 = XiaomiProto$WeatherSunriseSunset.PARSER;
                        if (temp_1 == null) {
                            temp_1 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            XiaomiProto$WeatherSunriseSunset.PARSER = temp_1;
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

    public final void setSunrise(String sunrise) {
        sunrise.getClass();
        this.bitField0_ |= 1;
        this.sunrise_ = sunrise;
    }

    public final void setSunset(String sunset) {
        sunset.getClass();
        this.bitField0_ |= 2;
        this.sunset_ = sunset;
    }
}
