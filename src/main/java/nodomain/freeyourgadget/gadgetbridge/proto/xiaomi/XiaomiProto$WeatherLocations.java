package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherLocations extends GeneratedMessageLite {
    public static final int LOCATION_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    private static final XiaomiProto$WeatherLocations DEFAULT_INSTANCE = new XiaomiProto$WeatherLocations();
    private byte memoizedIsInitialized = 2;
    private ProtobufList location_ = emptyProtobufList();

    public static XiaomiProto$WeatherLocations getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherLocations.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WeatherLocations$Builder newBuilder() {
        return (XiaomiProto$WeatherLocations$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void addLocation$1(XiaomiProto$WeatherLocation location) {
        location.getClass();
        if (!this.location_.isModifiable()) {
            ProtobufList protobufList = this.location_;
            int size = protobufList.size();
            this.location_ = protobufList.mutableCopyWithCapacity(size + size);
        }
        this.location_.add(location);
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0001\u0001\u041b", new Object[]{"location_", XiaomiProto$WeatherLocation.class});
            case 3:
                return new XiaomiProto$WeatherLocations();
            case 4:
                return new XiaomiProto$WeatherLocations$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser != null) {
                    return parser;
                }
                synchronized (XiaomiProto$WeatherLocations.class) {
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

    public final int getLocationCount() {
        return this.location_.size();
    }

    public final ProtobufList getLocationList() {
        return this.location_;
    }
}
