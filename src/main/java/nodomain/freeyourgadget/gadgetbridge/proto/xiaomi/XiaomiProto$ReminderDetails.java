package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$ReminderDetails extends GeneratedMessageLite {
    public static final int DATE_FIELD_NUMBER = 1;
    private static final XiaomiProto$ReminderDetails DEFAULT_INSTANCE;
    private static volatile Parser PARSER = null;
    public static final int REPEATFLAGS_FIELD_NUMBER = 4;
    public static final int REPEATMODE_FIELD_NUMBER = 3;
    public static final int TIME_FIELD_NUMBER = 2;
    public static final int TITLE_FIELD_NUMBER = 5;
    private int bitField0_;
    private XiaomiProto$Date date_;
    private int repeatFlags_;
    private int repeatMode_;
    private XiaomiProto$Time time_;
    private byte memoizedIsInitialized = 2;
    private String title_ = "";

    static {
        XiaomiProto$ReminderDetails xiaomiProto$ReminderDetails = new XiaomiProto$ReminderDetails();
        DEFAULT_INSTANCE = xiaomiProto$ReminderDetails;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$ReminderDetails.class, xiaomiProto$ReminderDetails);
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
                Object[] objects = {"bitField0_", "date_", "time_", "repeatMode_", "repeatFlags_", "title_"};
                String info = "\u0001\u0005\u0000\u0001\u0001\u0005\u0005\u0000\u0000\u0002\u0001\u1409\u0000\u0002\u1409\u0001\u0003\u100b\u0002\u0004\u100b\u0003\u0005\u1008\u0004";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new XiaomiProto$ReminderDetails();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$ReminderDetails.class) {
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
