package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$SimpleWidget extends GeneratedMessageLite {
    public static final int ENABLED_FIELD_NUMBER = 2;
    private static final XiaomiProto$SimpleWidget DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int UNK1_FIELD_NUMBER = 1;
    public static final int UNK3_FIELD_NUMBER = 3;
    private int bitField0_;
    private boolean enabled_;
    private int unk1_;
    private int unk3_;

    static {
        XiaomiProto$SimpleWidget instance = new XiaomiProto$SimpleWidget();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$SimpleWidget.class, instance);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object lite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2: {
                Object[] objects = {"bitField0_", "unk1_", "enabled_", "unk3_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\0\0\u0001\u100b\0\u0002\u1007\u0001\u0003\u100b\u0002",
                        objects);
            }
            case 3:
                return new XiaomiProto$SimpleWidget();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$SimpleWidget.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default:
                throw null;
        }
    }
}
