package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$PhoneAlarmOperation extends GeneratedMessageLite {
    private int bitField0_;
    private int opCode_;
    private XiaomiProto$PhoneAlarmTarget phoneAlarm_;
    private static volatile Parser PARSER;
    private static final XiaomiProto$PhoneAlarmOperation DEFAULT_INSTANCE = new XiaomiProto$PhoneAlarmOperation();
    public static final int OP_CODE_FIELD_NUMBER = 1;
    public static final int PHONE_ALARM_FIELD_NUMBER = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$PhoneAlarmOperation.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$PhoneAlarmOperation getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$PhoneAlarmOperation$Builder newBuilder() {
        return (XiaomiProto$PhoneAlarmOperation$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object generatedMessageLite, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] fields = {"bitField0_", "opCode_", "phoneAlarm_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u1009\u0001", fields);
            case 3:
                return new XiaomiProto$PhoneAlarmOperation();
            case 4:
                return new XiaomiProto$PhoneAlarmOperation$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$PhoneAlarmOperation.class) {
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

    public final int getOpCode() {
        return this.opCode_;
    }

    public final XiaomiProto$PhoneAlarmTarget getPhoneAlarm() {
        XiaomiProto$PhoneAlarmTarget phoneAlarm = this.phoneAlarm_;
        if (phoneAlarm == null) {
            return XiaomiProto$PhoneAlarmTarget.getDefaultInstance();
        }
        return phoneAlarm;
    }

    public final boolean hasPhoneAlarm() {
        return (this.bitField0_ & 2) != 0;
    }

    public final void setOpCode(int opCode) {
        this.bitField0_ |= 1;
        this.opCode_ = opCode;
    }

    public final void setPhoneAlarm(XiaomiProto$PhoneAlarmTarget phoneAlarm) {
        this.phoneAlarm_ = phoneAlarm;
        this.bitField0_ |= 2;
    }
}
