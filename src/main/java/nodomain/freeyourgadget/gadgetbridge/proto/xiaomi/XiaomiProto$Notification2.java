package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Notification2 extends GeneratedMessageLite {
    private static final XiaomiProto$Notification2 DEFAULT_INSTANCE;
    public static final int NOTIFICATION3_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    private int bitField0_;
    private XiaomiProto$Notification3 notification3_;

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u1009\u0000", new Object[]{"bitField0_", "notification3_"});
            case 3:
                return new XiaomiProto$Notification2();
            case 4:
                return new XiaomiProto$Notification2$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Notification2.class) {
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

    public final XiaomiProto$Notification3 getNotification3() {
        XiaomiProto$Notification3 xiaomiProto$Notification3 = this.notification3_;
        return xiaomiProto$Notification3 == null ? XiaomiProto$Notification3.getDefaultInstance() : xiaomiProto$Notification3;
    }

    public final boolean hasNotification3() {
        return (this.bitField0_ & 1) != 0;
    }

    static {
        XiaomiProto$Notification2 xiaomiProto$Notification2 = new XiaomiProto$Notification2();
        DEFAULT_INSTANCE = xiaomiProto$Notification2;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Notification2.class, xiaomiProto$Notification2);
    }

    public final void setNotification3(XiaomiProto$Notification3 xiaomiProto$Notification3) {
        this.notification3_ = xiaomiProto$Notification3;
        this.bitField0_ |= 1;
    }

    public static XiaomiProto$Notification2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$Notification2$Builder newBuilder() {
        return (XiaomiProto$Notification2$Builder) DEFAULT_INSTANCE.createBuilder();
    }
}
