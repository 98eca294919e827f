package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$DisplayItem extends GeneratedMessageLite {
    public static final int CODE_FIELD_NUMBER = 1;
    private static final XiaomiProto$DisplayItem DEFAULT_INSTANCE;
    public static final int DISABLED_FIELD_NUMBER = 3;
    public static final int INMORESECTION_FIELD_NUMBER = 6;
    public static final int ISSETTINGS_FIELD_NUMBER = 4;
    public static final int NAME_FIELD_NUMBER = 2;
    private static volatile Parser PARSER = null;
    public static final int UNKNOWN5_FIELD_NUMBER = 5;
    private int bitField0_;
    private boolean disabled_;
    private boolean inMoreSection_;
    private int isSettings_;
    private int unknown5_;
    private String code_ = "";
    private String name_ = "";

    static {
        XiaomiProto$DisplayItem instance = new XiaomiProto$DisplayItem();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$DisplayItem.class, instance);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0006\u0000\u0001\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u1008\u0000\u0002\u1008\u0001\u0003\u1007\u0002\u0004\u100b\u0003\u0005\u100b\u0004\u0006\u1007\u0005", new Object[]{"bitField0_", "code_", "name_", "disabled_", "isSettings_", "unknown5_", "inMoreSection_"});
            case 3:
                return new XiaomiProto$DisplayItem();
            case 4:
                return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$DisplayItem.class) {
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
}
