package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$TimeZone extends GeneratedMessageLite {
    private static final XiaomiProto$TimeZone DEFAULT_INSTANCE;
    public static final int DSTOFFSET_FIELD_NUMBER = 2;
    public static final int NAME_FIELD_NUMBER = 3;
    private static volatile Parser PARSER = null;
    public static final int ZONEOFFSET_FIELD_NUMBER = 1;
    private int bitField0_;
    private int dstOffset_;
    private byte memoizedIsInitialized;
    private String name_;
    private int zoneOffset_;

    static {
        XiaomiProto$TimeZone instance = new XiaomiProto$TimeZone();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$TimeZone.class, instance);
    }

    public XiaomiProto$TimeZone() {
        this.memoizedIsInitialized = 2;
        this.name_ = "";
    }

    public static XiaomiProto$TimeZone$Builder newBuilder() {
        return (XiaomiProto$TimeZone$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg1, Object unused) {
        int ordinal = methodToInvoke.ordinal();
        if (ordinal == 0) {
            return this.memoizedIsInitialized;
        }
        if (ordinal == 1) {
            this.memoizedIsInitialized = (byte) (arg1 == null ? 0 : 1);
            return null;
        }
        if (ordinal == 2) {
            Object[] objects = {"bitField0_", "zoneOffset_", "dstOffset_", "name_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\0\u0001\u0001\u100f\0\u0002\u100f\u0001\u0003\u1508\u0002", objects);
        }
        if (ordinal == 3) {
            return new XiaomiProto$TimeZone();
        }
        if (ordinal == 4) {
            return new XiaomiProto$TimeZone$Builder(DEFAULT_INSTANCE);
        }
        if (ordinal == 5) {
            return DEFAULT_INSTANCE;
        }
        if (ordinal != 6) {
            throw null;
        }
        Parser parser = PARSER;
        if (parser == null) {
            synchronized (XiaomiProto$TimeZone.class) {
                Parser parser2 = PARSER;
                if (parser2 == null) {
                    parser2 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                    PARSER = parser2;
                }
                parser = parser2;
            }
        }
        return parser;
    }

    public final void setDstOffset(int value) {
        this.bitField0_ |= 2;
        this.dstOffset_ = value;
    }

    public final void setName$1(String value) {
        if (value == null) {
            throw null;
        }
        this.bitField0_ |= 4;
        this.name_ = value;
    }

    public final void setZoneOffset(int value) {
        this.bitField0_ |= 1;
        this.zoneOffset_ = value;
    }
}
