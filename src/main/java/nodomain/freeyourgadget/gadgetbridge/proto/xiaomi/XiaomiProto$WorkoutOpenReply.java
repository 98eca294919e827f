package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * Health field 26, the phone's answer to a workout the band opens. setUnknown2() always stores
 * 0, but still marks field 2 as present.
 */
public final class XiaomiProto$WorkoutOpenReply extends GeneratedMessageLite {
    private static final XiaomiProto$WorkoutOpenReply DEFAULT_INSTANCE = new XiaomiProto$WorkoutOpenReply();
    private static volatile Parser PARSER = null;
    public static final int UNKNOWN1_FIELD_NUMBER = 1;
    public static final int UNKNOWN2_FIELD_NUMBER = 2;
    public static final int UNKNOWN3_FIELD_NUMBER = 3;
    private int bitField0_;
    private int unknown1_;
    private int unknown2_;
    private int unknown3_;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WorkoutOpenReply.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$Rpk$Builder newBuilder() {
        return (XiaomiProto$Rpk$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u100b\u0002", new Object[]{"bitField0_", "unknown1_", "unknown2_", "unknown3_"});
            case 3:
                return new XiaomiProto$WorkoutOpenReply();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$WorkoutOpenReply.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public final void setUnknown1$3(int unknown1) {
        this.bitField0_ |= 1;
        this.unknown1_ = unknown1;
    }

    public final void setUnknown2() {
        this.bitField0_ |= 2;
        this.unknown2_ = 0;
    }

    public final void setUnknown3$1$1(int unknown3) {
        this.bitField0_ |= 4;
        this.unknown3_ = unknown3;
    }
}
