package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherRange extends GeneratedMessageLite {
    public static final int FROM_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    public static final int TO_FIELD_NUMBER = 2;
    private static final XiaomiProto$WeatherRange DEFAULT_INSTANCE = new XiaomiProto$WeatherRange();
    private int bitField0_;
    private int from_;
    private int to_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherRange.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WeatherRange$Builder newBuilder() {
        return (XiaomiProto$WeatherRange$Builder) XiaomiProto$WeatherRange.DEFAULT_INSTANCE.createBuilder();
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
                Object[] objects = {"bitField0_", "from_", "to_"};
                return GeneratedMessageLite.newMessageInfo(XiaomiProto$WeatherRange.DEFAULT_INSTANCE,
                        "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u150f\0\u0002\u150f\u0001", objects);
            }
            case 3:
                return new XiaomiProto$WeatherRange();
            case 4:
                return new XiaomiProto$WeatherRange$Builder(XiaomiProto$WeatherRange.DEFAULT_INSTANCE);
            case 5:
                return XiaomiProto$WeatherRange.DEFAULT_INSTANCE;
            case 6: {
                Parser parser = XiaomiProto$WeatherRange.PARSER;
                if (parser == null) {
                    Parser temp_1;
                    synchronized (XiaomiProto$WeatherRange.class) {
                        temp_1 = XiaomiProto$WeatherRange.PARSER;
                        if (temp_1 == null) {
                            temp_1 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            XiaomiProto$WeatherRange.PARSER = temp_1;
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

    public final void setFrom$1(int from) {
        this.bitField0_ |= 1;
        this.from_ = from;
    }

    public final void setTo$1(int to) {
        this.bitField0_ |= 2;
        this.to_ = to;
    }
}
