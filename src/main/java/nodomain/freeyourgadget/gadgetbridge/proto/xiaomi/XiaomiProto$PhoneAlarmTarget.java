package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$PhoneAlarmTarget extends GeneratedMessageLite {
    private int alertTime_;
    private int bitField0_;
    private int id_;
    private String label_ = "";
    private static volatile Parser PARSER;
    private static final XiaomiProto$PhoneAlarmTarget DEFAULT_INSTANCE = new XiaomiProto$PhoneAlarmTarget();
    public static final int ID_FIELD_NUMBER = 1;
    public static final int ALERT_TIME_FIELD_NUMBER = 2;
    public static final int LABEL_FIELD_NUMBER = 3;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$PhoneAlarmTarget.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$PhoneAlarmTarget getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$PhoneAlarmTarget$Builder newBuilder() {
        return (XiaomiProto$PhoneAlarmTarget$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object generatedMessageLite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] fields = {"bitField0_", "id_", "alertTime_", "label_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u1008\u0002", fields);
            case 3:
                return new XiaomiProto$PhoneAlarmTarget();
            case 4:
                return new XiaomiProto$PhoneAlarmTarget$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$PhoneAlarmTarget.class) {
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

    public final int getId() {
        return this.id_;
    }

    public final int getAlertTime() {
        return this.alertTime_;
    }

    public final String getLabel() {
        return this.label_;
    }

    public final void setAlertTime(int alertTime) {
        this.bitField0_ |= 2;
        this.alertTime_ = alertTime;
    }

    public final void setId$2$1(int id) {
        this.bitField0_ |= 1;
        this.id_ = id;
    }

    public final void setLabel(String label) {
        this.bitField0_ |= 4;
        this.label_ = label;
    }
}
