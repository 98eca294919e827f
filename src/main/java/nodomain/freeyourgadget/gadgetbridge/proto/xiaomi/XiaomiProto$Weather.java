package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Weather extends GeneratedMessageLite {
    public static final int CURRENT_FIELD_NUMBER = 1;
    public static final int FORECAST_FIELD_NUMBER = 2;
    public static final int LOCATIONS_FIELD_NUMBER = 4;
    public static final int LOCATION_FIELD_NUMBER = 5;
    private static volatile Parser PARSER;
    public static final int PREFS_FIELD_NUMBER = 6;
    private static final XiaomiProto$Weather DEFAULT_INSTANCE = new XiaomiProto$Weather();
    private int bitField0_;
    private XiaomiProto$WeatherCurrent current_;
    private XiaomiProto$WeatherForecast forecast_;
    private XiaomiProto$WeatherLocation location_;
    private XiaomiProto$WeatherLocations locations_;
    private XiaomiProto$WeatherPrefs prefs_;
    private byte memoizedIsInitialized = 2;

    public static XiaomiProto$Weather getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Weather.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$Weather$Builder newBuilder() {
        return (XiaomiProto$Weather$Builder) DEFAULT_INSTANCE.createBuilder();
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0005\u0000\u0001\u0001\u0006\u0005\u0000\u0000\u0004\u0001\u1409\u0000\u0002\u1409\u0001\u0004\u1409\u0002\u0005\u1409\u0003\u0006\u1009\u0004", new Object[]{"bitField0_", "current_", "forecast_", "locations_", "location_", "prefs_"});
            case 3:
                return new XiaomiProto$Weather();
            case 4:
                return new XiaomiProto$Weather$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser != null) {
                    return parser;
                }
                synchronized (XiaomiProto$Weather.class) {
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

    public final XiaomiProto$WeatherLocation getLocation() {
        XiaomiProto$WeatherLocation location = this.location_;
        return location == null ? XiaomiProto$WeatherLocation.getDefaultInstance() : location;
    }

    public final XiaomiProto$WeatherLocations getLocations() {
        XiaomiProto$WeatherLocations locations = this.locations_;
        return locations == null ? XiaomiProto$WeatherLocations.getDefaultInstance() : locations;
    }

    public final boolean hasLocation() {
        return (this.bitField0_ & 8) != 0;
    }

    public final boolean hasLocations() {
        return (this.bitField0_ & 4) != 0;
    }

    public final void setCurrent(XiaomiProto$WeatherCurrent current) {
        this.current_ = current;
        this.bitField0_ |= 1;
    }

    public final void setForecast(XiaomiProto$WeatherForecast forecast) {
        this.forecast_ = forecast;
        this.bitField0_ |= 2;
    }

    public final void setLocation(XiaomiProto$WeatherLocation location) {
        this.location_ = location;
        this.bitField0_ |= 8;
    }

    public final void setLocations(XiaomiProto$WeatherLocations locations) {
        this.locations_ = locations;
        this.bitField0_ |= 4;
    }
}
