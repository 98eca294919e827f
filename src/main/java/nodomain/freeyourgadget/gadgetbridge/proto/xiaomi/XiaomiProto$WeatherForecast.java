package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherForecast extends GeneratedMessageLite {
    public static final int ENTRIES_FIELD_NUMBER = 2;
    public static final int METADATA_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    private static final XiaomiProto$WeatherForecast DEFAULT_INSTANCE = new XiaomiProto$WeatherForecast();
    private int bitField0_;
    private XiaomiProto$ForecastEntries entries_;
    private XiaomiProto$WeatherMetadata metadata_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherForecast.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WeatherForecast$Builder newBuilder() {
        return (XiaomiProto$WeatherForecast$Builder) DEFAULT_INSTANCE.createBuilder();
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0002\u0001\u1509\u0000\u0002\u1509\u0001", new Object[]{"bitField0_", "metadata_", "entries_"});
            case 3:
                return new XiaomiProto$WeatherForecast();
            case 4:
                return new XiaomiProto$WeatherForecast$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser != null) {
                    return parser;
                }
                synchronized (XiaomiProto$WeatherForecast.class) {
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

    public final void setEntries(XiaomiProto$ForecastEntries entries) {
        this.entries_ = entries;
        this.bitField0_ |= 2;
    }

    public final void setMetadata$1(XiaomiProto$WeatherMetadata metadata) {
        this.metadata_ = metadata;
        this.bitField0_ |= 1;
    }
}
