package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Reminder extends GeneratedMessageLite {
    public static final int ID_FIELD_NUMBER = 1;
    private static final XiaomiProto$Reminder DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int REMINDERDETAILS_FIELD_NUMBER = 2;
    private int bitField0_;
    private int id_;
    private byte memoizedIsInitialized = 2;
    private XiaomiProto$ReminderDetails reminderDetails_;

    static {
        XiaomiProto$Reminder xiaomiProto$Reminder = new XiaomiProto$Reminder();
        DEFAULT_INSTANCE = xiaomiProto$Reminder;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Reminder.class, xiaomiProto$Reminder);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object message, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 1:
                this.memoizedIsInitialized = message == null ? (byte) 0 : (byte) 1;
                break;
            case 2:
                Object[] objects = {"bitField0_", "id_", "reminderDetails_"};
                String info = "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0001\u0001\u100b\u0000\u0002\u1409\u0001";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new XiaomiProto$Reminder();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Reminder.class) {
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
        return null;
    }
}
