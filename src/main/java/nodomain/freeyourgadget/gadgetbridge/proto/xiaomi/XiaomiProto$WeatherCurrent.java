package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherCurrent extends GeneratedMessageLite {
    public static final int AQI_FIELD_NUMBER = 7;
    public static final int HUMIDITY_FIELD_NUMBER = 4;
    public static final int METADATA_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    public static final int PRESSURE_FIELD_NUMBER = 9;
    public static final int TEMPERATURE_FIELD_NUMBER = 3;
    public static final int UV_FIELD_NUMBER = 6;
    public static final int WARNING_FIELD_NUMBER = 8;
    public static final int WEATHERCONDITION_FIELD_NUMBER = 2;
    public static final int WIND_FIELD_NUMBER = 5;
    private static final XiaomiProto$WeatherCurrent DEFAULT_INSTANCE = new XiaomiProto$WeatherCurrent();
    private XiaomiProto$WeatherUnitValue aqi_;
    private int bitField0_;
    private XiaomiProto$WeatherUnitValue humidity_;
    private XiaomiProto$WeatherMetadata metadata_;
    private float pressure_;
    private XiaomiProto$WeatherUnitValue temperature_;
    private XiaomiProto$WeatherUnitValue uv_;
    private XiaomiProto$WeatherWarnings warning_;
    private int weatherCondition_;
    private XiaomiProto$WeatherUnitValue wind_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherCurrent.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WeatherCurrent$Builder newBuilder() {
        return (XiaomiProto$WeatherCurrent$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke op, Object arg, Object unused) {
        Parser obj;
        switch (op.ordinal()) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 1:
                this.memoizedIsInitialized = arg == null ? (byte) 0 : 1;
                return null;
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\t\u0000\u0001\u0001\t\t\u0000\u0000\b\u0001\u1409\u0000\u0002\u150b\u0001\u0003\u1409\u0002\u0004\u1409\u0003\u0005\u1409\u0004\u0006\u1409\u0005\u0007\u1409\u0006\b\u1409\u0007\t\u1001\b", new Object[]{"bitField0_", "metadata_", "weatherCondition_", "temperature_", "humidity_", "wind_", "uv_", "aqi_", "warning_", "pressure_"});
            case 3:
                return new XiaomiProto$WeatherCurrent();
            case 4:
                return new XiaomiProto$WeatherCurrent$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser != null) {
                    return parser;
                }
                synchronized (XiaomiProto$WeatherCurrent.class) {
                    obj = PARSER;
                    if (obj == null) {
                        obj = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        PARSER = obj;
                    }
                }
                return obj;
            default:
                throw null;
        }
    }

    public final void setAqi$1$1(XiaomiProto$WeatherUnitValue aqi) {
        this.aqi_ = aqi;
        this.bitField0_ |= 64;
    }

    public final void setHumidity(XiaomiProto$WeatherUnitValue humidity) {
        this.humidity_ = humidity;
        this.bitField0_ |= 8;
    }

    public final void setMetadata(XiaomiProto$WeatherMetadata metadata) {
        this.metadata_ = metadata;
        this.bitField0_ |= 1;
    }

    public final void setPressure(float value) {
        this.bitField0_ |= 256;
        this.pressure_ = value;
    }

    public final void setTemperature(XiaomiProto$WeatherUnitValue temperature) {
        this.temperature_ = temperature;
        this.bitField0_ |= 4;
    }

    public final void setUv(XiaomiProto$WeatherUnitValue uv) {
        this.uv_ = uv;
        this.bitField0_ |= 32;
    }

    public final void setWarning(XiaomiProto$WeatherWarnings warning) {
        this.warning_ = warning;
        this.bitField0_ |= 128;
    }

    public final void setWeatherCondition(int value) {
        this.bitField0_ |= 2;
        this.weatherCondition_ = value;
    }

    public final void setWind$1(XiaomiProto$WeatherUnitValue wind) {
        this.wind_ = wind;
        this.bitField0_ |= 16;
    }
}
