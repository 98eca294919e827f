package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$RealTimeStats extends GeneratedMessageLite {
    public static final int CALORIES_FIELD_NUMBER = 2;
    private static final XiaomiProto$RealTimeStats DEFAULT_INSTANCE;
    public static final int HEARTRATE_FIELD_NUMBER = 4;
    private static volatile Parser PARSER = null;
    public static final int STANDINGHOURS_FIELD_NUMBER = 6;
    public static final int STEPS_FIELD_NUMBER = 1;
    public static final int UNKNOWN3_FIELD_NUMBER = 3;
    public static final int UNKNOWN5_FIELD_NUMBER = 5;
    private int bitField0_;
    private int calories_;
    private int heartRate_;
    private int standingHours_;
    private int steps_;
    private int unknown3_;
    private int unknown5_;

    static {
        XiaomiProto$RealTimeStats xiaomiProto$RealTimeStats = new XiaomiProto$RealTimeStats();
        DEFAULT_INSTANCE = xiaomiProto$RealTimeStats;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$RealTimeStats.class, xiaomiProto$RealTimeStats);
    }

    public static XiaomiProto$RealTimeStats getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object message, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"bitField0_", "steps_", "calories_", "unknown3_", "heartRate_", "unknown5_", "standingHours_"};
                String info = "\u0001\u0006\u0000\u0001\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u100b\u0002\u0004\u100b\u0003\u0005\u100b\u0004\u0006\u100b\u0005";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new XiaomiProto$RealTimeStats();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$RealTimeStats.class) {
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

    public final int getSteps() {
        return this.steps_;
    }

    public final int getHeartRate() {
        return this.heartRate_;
    }
}
