package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Stress extends GeneratedMessageLite {
    public static final int ALLDAYTRACKING_FIELD_NUMBER = 1;
    private static volatile Parser PARSER = null;
    public static final int RELAXREMINDER_FIELD_NUMBER = 2;
    private static final XiaomiProto$Stress DEFAULT_INSTANCE = new XiaomiProto$Stress();
    private boolean allDayTracking_;
    private int bitField0_;
    private XiaomiProto$RelaxReminder relaxReminder_;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Stress.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                // always initialized
                return (byte) 1;
            case 6:
                // lazily created parser
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Stress.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case 5:
                return DEFAULT_INSTANCE;
            case 4:
                return new XiaomiProto$Stress$Builder(DEFAULT_INSTANCE);
            case 3:
                return new XiaomiProto$Stress();
            case 2:
                // field layout for the message schema
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u1007\u0000\u0002\u1009\u0001", new Object[]{"bitField0_", "allDayTracking_", "relaxReminder_"});
            default:
                throw null;
        }
    }
}
