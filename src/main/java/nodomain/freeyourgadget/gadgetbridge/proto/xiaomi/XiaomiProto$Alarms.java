package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

import java.util.List;

/**
 * Schedule field 1.
 */
public final class XiaomiProto$Alarms extends GeneratedMessageLite {
    public static final int ALARM_FIELD_NUMBER = 1;
    private static final XiaomiProto$Alarms DEFAULT_INSTANCE = new XiaomiProto$Alarms();
    private static volatile Parser PARSER = null;
    private ProtobufList alarm_ = emptyProtobufList();
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Alarms.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$Alarms getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return memoizedIsInitialized;
            case 1:
                memoizedIsInitialized = (byte) (arg == null ? 0 : 1);
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0001\u0001\u041b", new Object[]{"alarm_", XiaomiProto$Alarm.class});
            case 3:
                return new XiaomiProto$Alarms();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Alarms.class) {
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

    public final int getAlarmCount() {
        return this.alarm_.size();
    }

    public final List<XiaomiProto$Alarm> getAlarmList() {
        return this.alarm_;
    }
}
