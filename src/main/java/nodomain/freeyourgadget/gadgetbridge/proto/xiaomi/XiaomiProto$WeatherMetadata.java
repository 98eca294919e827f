package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherMetadata extends GeneratedMessageLite {
    public static final int CITYNAME_FIELD_NUMBER = 2;
    public static final int ISCURRENTLOCATION_FIELD_NUMBER = 5;
    public static final int LOCATIONKEY_FIELD_NUMBER = 4;
    public static final int LOCATIONNAME_FIELD_NUMBER = 3;
    private static volatile Parser PARSER;
    public static final int PUBLICATIONTIMESTAMP_FIELD_NUMBER = 1;
    private static final XiaomiProto$WeatherMetadata DEFAULT_INSTANCE = new XiaomiProto$WeatherMetadata();
    private int bitField0_;
    private boolean isCurrentLocation_;
    private byte memoizedIsInitialized = 2;
    private String publicationTimestamp_ = "";
    private String cityName_ = "";
    private String locationName_ = "";
    private String locationKey_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherMetadata.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WeatherMetadata$Builder newBuilder() {
        return (XiaomiProto$WeatherMetadata$Builder) XiaomiProto$WeatherMetadata.DEFAULT_INSTANCE.createBuilder();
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
                Object[] objects = {"bitField0_", "publicationTimestamp_", "cityName_", "locationName_", "locationKey_",
                        "isCurrentLocation_"};
                return GeneratedMessageLite.newMessageInfo(XiaomiProto$WeatherMetadata.DEFAULT_INSTANCE,
                        "\u0001\u0005\0\u0001\u0001\u0005\u0005\0\0\u0003\u0001\u1508\0\u0002\u1508\u0001\u0003\u1508\u0002\u0004\u1008\u0003\u0005\u1007\u0004",
                        objects);
            }
            case 3:
                return new XiaomiProto$WeatherMetadata();
            case 4:
                return new XiaomiProto$WeatherMetadata$Builder(XiaomiProto$WeatherMetadata.DEFAULT_INSTANCE);
            case 5:
                return XiaomiProto$WeatherMetadata.DEFAULT_INSTANCE;
            case 6: {
                Parser parser = XiaomiProto$WeatherMetadata.PARSER;
                if (parser == null) {
                    Parser temp_1;
                    synchronized (XiaomiProto$WeatherMetadata.class) {
                        temp_1 = XiaomiProto$WeatherMetadata.PARSER;
                        if (temp_1 == null) {
                            temp_1 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            XiaomiProto$WeatherMetadata.PARSER = temp_1;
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

    public final void setCityName(String cityName) {
        cityName.getClass();
        this.bitField0_ |= 2;
        this.cityName_ = cityName;
    }

    public final void setIsCurrentLocation() {
        this.bitField0_ |= 16;
        this.isCurrentLocation_ = true;
    }

    public final void setLocationKey(String locationKey) {
        locationKey.getClass();
        this.bitField0_ |= 8;
        this.locationKey_ = locationKey;
    }

    public final void setLocationName(String locationName) {
        locationName.getClass();
        this.bitField0_ |= 4;
        this.locationName_ = locationName;
    }

    public final void setPublicationTimestamp(String publicationTimestamp) {
        publicationTimestamp.getClass();
        this.bitField0_ |= 1;
        this.publicationTimestamp_ = publicationTimestamp;
    }
}
