package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.IntList;
import com.google.protobuf.Parser;

public final class XiaomiProto$ReminderDelete extends GeneratedMessageLite {
    public static final int ID_FIELD_NUMBER = 1;
    private static final XiaomiProto$ReminderDelete DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    private IntList id_ = emptyIntList();

    static {
        XiaomiProto$ReminderDelete xiaomiProto$ReminderDelete = new XiaomiProto$ReminderDelete();
        DEFAULT_INSTANCE = xiaomiProto$ReminderDelete;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$ReminderDelete.class, xiaomiProto$ReminderDelete);
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object message, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"id_"};
                String info = "\u0001\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001d";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new XiaomiProto$ReminderDelete();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$ReminderDelete.class) {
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
