package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$Reminders extends GeneratedMessageLite {
    public static final int MAXREMINDERS_FIELD_NUMBER = 2;
    public static final int REMINDER_FIELD_NUMBER = 1;
    private static final XiaomiProto$Reminders DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    private int bitField0_;
    private int maxReminders_;
    private byte memoizedIsInitialized = 2;
    private ProtobufList reminder_ = emptyProtobufList();

    static {
        XiaomiProto$Reminders xiaomiProto$Reminders = new XiaomiProto$Reminders();
        DEFAULT_INSTANCE = xiaomiProto$Reminders;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Reminders.class, xiaomiProto$Reminders);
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
                Object[] objects = {"bitField0_", "reminder_", XiaomiProto$Reminder.class, "maxReminders_"};
                String info = "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0001\u0001\u0001\u041b\u0002\u100b\u0000";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new XiaomiProto$Reminders();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Reminders.class) {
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
