package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WeatherLocation extends GeneratedMessageLite {
    public static final int CODE_FIELD_NUMBER = 1;
    public static final int NAME_FIELD_NUMBER = 2;
    private static volatile Parser PARSER;
    private static final XiaomiProto$WeatherLocation DEFAULT_INSTANCE = new XiaomiProto$WeatherLocation();
    private int bitField0_;
    private byte memoizedIsInitialized = 2;
    private String code_ = "";
    private String name_ = "";

    public static XiaomiProto$WeatherLocation getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WeatherLocation.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$WeatherLocation$Builder newBuilder() {
        return (XiaomiProto$WeatherLocation$Builder) DEFAULT_INSTANCE.createBuilder();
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
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0001\u0001\u1508\u0000\u0002\u1008\u0001", new Object[]{"bitField0_", "code_", "name_"});
            case 3:
                return new XiaomiProto$WeatherLocation();
            case 4:
                return new XiaomiProto$WeatherLocation$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser != null) {
                    return parser;
                }
                synchronized (XiaomiProto$WeatherLocation.class) {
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

    public final String getCode() {
        return this.code_;
    }

    public final String getName() {
        return this.name_;
    }

    public final boolean hasName() {
        return (this.bitField0_ & 2) != 0;
    }

    public final void setCode$1$1(String code) {
        code.getClass();
        this.bitField0_ |= 1;
        this.code_ = code;
    }

    public final void setName$2(String name) {
        name.getClass();
        this.bitField0_ |= 2;
        this.name_ = name;
    }
}
