package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherUnitValue extends GeneratedMessageLite {
    private static volatile Parser PARSER;
    public static final int UNIT_FIELD_NUMBER = 1;
    public static final int VALUE_FIELD_NUMBER = 2;
    private static final XiaomiProto$WeatherUnitValue DEFAULT_INSTANCE = new XiaomiProto$WeatherUnitValue();
    private int bitField0_;
    private int value_;
    private byte memoizedIsInitialized = 2;
    private String unit_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherUnitValue.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WeatherUnitValue$Builder newBuilder() {
        return (XiaomiProto$WeatherUnitValue$Builder) XiaomiProto$WeatherUnitValue.DEFAULT_INSTANCE.createBuilder();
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
                Object[] objects = {"bitField0_", "unit_", "value_"};
                return GeneratedMessageLite.newMessageInfo(XiaomiProto$WeatherUnitValue.DEFAULT_INSTANCE,
                        "\u0001\u0002\0\u0001\u0001\u0002\u0002\0\0\u0002\u0001\u1508\0\u0002\u150f\u0001", objects);
            }
            case 3:
                return new XiaomiProto$WeatherUnitValue();
            case 4:
                return new XiaomiProto$WeatherUnitValue$Builder(XiaomiProto$WeatherUnitValue.DEFAULT_INSTANCE);
            case 5:
                return XiaomiProto$WeatherUnitValue.DEFAULT_INSTANCE;
            case 6: {
                Parser parser = XiaomiProto$WeatherUnitValue.PARSER;
                if (parser == null) {
                    Parser temp_1;
                    synchronized (XiaomiProto$WeatherUnitValue.class) {
                        temp_1 = XiaomiProto$WeatherUnitValue.PARSER;
                        if (temp_1 == null) {
                            temp_1 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            XiaomiProto$WeatherUnitValue.PARSER = temp_1;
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

    public final void setUnit$1(String unit) {
        this.bitField0_ |= 1;
        this.unit_ = unit;
    }

    public final void setValue$1(int value) {
        this.bitField0_ |= 2;
        this.value_ = value;
    }
}
