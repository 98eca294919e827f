package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

/**
 * System field 34.
 */
public final class XiaomiProto$MiscSettingGet extends GeneratedMessageLite {
    private static final XiaomiProto$MiscSettingGet DEFAULT_INSTANCE = new XiaomiProto$MiscSettingGet();
    public static final int DNDSYNC_FIELD_NUMBER = 1;
    private static volatile Parser PARSER = null;
    private int bitField0_;
    private XiaomiProto$DndSync dndSync_;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$MiscSettingGet.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u1009\u0000", new Object[]{"bitField0_", "dndSync_"});
            case 3:
                return new XiaomiProto$MiscSettingGet();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$MiscSettingGet.class) {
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

    public static XiaomiProto$Rpk$Builder newBuilder() {
        return (XiaomiProto$Rpk$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void setDndSync(XiaomiProto$DndSync dndSync) {
        this.dndSync_ = dndSync;
        this.bitField0_ |= 1;
    }
}
