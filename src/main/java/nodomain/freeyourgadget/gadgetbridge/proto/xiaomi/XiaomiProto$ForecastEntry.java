package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$ForecastEntry extends GeneratedMessageLite {
    public static final int AQI_FIELD_NUMBER = 1;
    private static final XiaomiProto$ForecastEntry DEFAULT_INSTANCE;
    public static final int CONDITIONRANGE_FIELD_NUMBER = 2;
    private static volatile Parser PARSER;
    public static final int SUNRISESUNSET_FIELD_NUMBER = 5;
    public static final int TEMPERATURERANGE_FIELD_NUMBER = 3;
    public static final int TEMPERATURESYMBOL_FIELD_NUMBER = 4;
    public static final int WIND_FIELD_NUMBER = 6;
    private XiaomiProto$WeatherUnitValue aqi_;
    private int bitField0_;
    private XiaomiProto$WeatherRange conditionRange_;
    private byte memoizedIsInitialized;
    private XiaomiProto$WeatherSunriseSunset sunriseSunset_;
    private XiaomiProto$WeatherRange temperatureRange_;
    private String temperatureSymbol_;
    private XiaomiProto$WeatherUnitValue wind_;

    static {
        XiaomiProto$ForecastEntry defaultInstance = new XiaomiProto$ForecastEntry();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$ForecastEntry.class, defaultInstance);
    }

    public XiaomiProto$ForecastEntry() {
        this.memoizedIsInitialized = 2;
        this.temperatureSymbol_ = "";
    }

    public static XiaomiProto$ForecastEntry$Builder newBuilder() {
        return (XiaomiProto$ForecastEntry$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (arg == null ? 0 : 1);
                return null;
            case 2:
                {
                    // Encoded field layout of the message schema
                    Object[] fields = {"bitField0_", "aqi_", "conditionRange_", "temperatureRange_", "temperatureSymbol_",
                            "sunriseSunset_", "wind_"};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                            "\u0001\u0006\0\u0001\u0001\u0006\u0006\0\0\u0005\u0001\u1409\0\u0002\u1409\u0001\u0003\u1409\u0002\u0004\u1008\u0003\u0005\u1409\u0004\u0006\u1409\u0005",
                            fields);
                }
            case 3:
                return new XiaomiProto$ForecastEntry();
            case 4:
                return new XiaomiProto$ForecastEntry$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                {
                    Parser parser = PARSER;
                    if (parser == null) {
                        Parser newParser;
                        synchronized (XiaomiProto$ForecastEntry.class) {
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
            default:
                throw null;
        }
    }

    public final void setAqi$1(XiaomiProto$WeatherUnitValue aqi) {
        XiaomiProto$WeatherUnitValue xiaomiProto$WeatherUnitValue = aqi;
        this.aqi_ = xiaomiProto$WeatherUnitValue;
        this.bitField0_ |= 1;
    }

    public final void setConditionRange(XiaomiProto$WeatherRange conditionRange) {
        XiaomiProto$WeatherRange xiaomiProto$WeatherRange = conditionRange;
        this.conditionRange_ = xiaomiProto$WeatherRange;
        this.bitField0_ |= 2;
    }

    public final void setSunriseSunset(XiaomiProto$WeatherSunriseSunset sunriseSunset) {
        XiaomiProto$WeatherSunriseSunset xiaomiProto$WeatherSunriseSunset = sunriseSunset;
        this.sunriseSunset_ = xiaomiProto$WeatherSunriseSunset;
        this.bitField0_ |= 16;
    }

    public final void setTemperatureRange(XiaomiProto$WeatherRange temperatureRange) {
        XiaomiProto$WeatherRange xiaomiProto$WeatherRange = temperatureRange;
        this.temperatureRange_ = xiaomiProto$WeatherRange;
        this.bitField0_ |= 4;
    }

    public final void setTemperatureSymbol() {
        this.bitField0_ |= 8;
        this.temperatureSymbol_ = "℃";
    }

    public final void setWind(XiaomiProto$WeatherUnitValue wind) {
        XiaomiProto$WeatherUnitValue xiaomiProto$WeatherUnitValue = wind;
        this.wind_ = xiaomiProto$WeatherUnitValue;
        this.bitField0_ |= 32;
    }
}
