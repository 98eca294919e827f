package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$SimpleWidgets extends GeneratedMessageLite {
    private static final XiaomiProto$SimpleWidgets DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int SIMPLEWIDGET_FIELD_NUMBER = 1;
    public static final int UNK2_FIELD_NUMBER = 2;
    public static final int UNK3_FIELD_NUMBER = 3;
    private int bitField0_;
    private int unk2_;
    private int unk3_;
    private ProtobufList simpleWidget_ = emptyProtobufList();

    static {
        XiaomiProto$SimpleWidgets instance = new XiaomiProto$SimpleWidgets();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$SimpleWidgets.class, instance);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object lite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2: {
                Object[] objects = {"bitField0_", "simpleWidget_", XiaomiProto$SimpleWidget.class, "unk2_", "unk3_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\u0001\0\u0001\u001b\u0002\u100b\0\u0003\u100b\u0001", objects);
            }
            case 3:
                return new XiaomiProto$SimpleWidgets();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$SimpleWidgets.class) {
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
