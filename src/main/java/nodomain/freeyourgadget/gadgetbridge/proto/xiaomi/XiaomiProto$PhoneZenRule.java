package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$PhoneZenRule extends GeneratedMessageLite {
    private static final XiaomiProto$PhoneZenRule DEFAULT_INSTANCE = new XiaomiProto$PhoneZenRule();
    public static final int MANUAL_FIELD_NUMBER = 2;
    public static final int NAME_FIELD_NUMBER = 1;
    private static volatile Parser PARSER = null;
    public static final int STATE_FIELD_NUMBER = 3;
    private int bitField0_;
    private boolean manual_;
    private String name_ = "";
    private int state_;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$PhoneZenRule.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u1008\u0000\u0002\u1007\u0001\u0003\u100b\u0002", new Object[]{"bitField0_", "name_", "manual_", "state_"});
            case 3:
                return new XiaomiProto$PhoneZenRule();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$PhoneZenRule.class) {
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

    public final boolean getManual() {
        return this.manual_;
    }

    public final String getName() {
        return this.name_;
    }

    public final int getState() {
        return this.state_;
    }
}
