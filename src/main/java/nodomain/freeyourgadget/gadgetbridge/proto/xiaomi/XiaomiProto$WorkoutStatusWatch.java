package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WorkoutStatusWatch extends GeneratedMessageLite {
    public static final int ACTIVITYFILEIDS_FIELD_NUMBER = 5;
    private static volatile Parser PARSER = null;
    public static final int SPORTINFO_FIELD_NUMBER = 2;
    public static final int SPORT_FIELD_NUMBER = 3;
    public static final int STATUS_FIELD_NUMBER = 4;
    public static final int TIMESTAMP_FIELD_NUMBER = 1;
    public static final int UNKNOWN10_FIELD_NUMBER = 10;
    public static final int UNKNOWN6_FIELD_NUMBER = 6;
    private int bitField0_;
    private XiaomiProto$WorkoutStatusWatchSport sportInfo_;
    private int sport_;
    private int status_;
    private int timestamp_;
    private int unknown10_;
    private int unknown6_;
    private ByteString activityFileIds_ = ByteString.EMPTY;
    private static final XiaomiProto$WorkoutStatusWatch DEFAULT_INSTANCE = new XiaomiProto$WorkoutStatusWatch();
    public static XiaomiProto$WorkoutStatusWatch getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WorkoutStatusWatch.class, DEFAULT_INSTANCE);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg, Object unused) {
        int ordinal = methodToInvoke.ordinal();
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal != 2) {
            if (ordinal != 3) {
                if (ordinal != 4) {
                    if (ordinal != 5) {
                        if (ordinal != 6) {
                            throw null;
                        }
                        Parser parser = PARSER;
                        if (parser == null) {
                            synchronized (XiaomiProto$WorkoutStatusWatch.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    }
                    return DEFAULT_INSTANCE;
                }
                return new XiaomiProto$Stress$Builder(DEFAULT_INSTANCE);
            }
            return new XiaomiProto$WorkoutStatusWatch();
        }
        Object[] objects = {"bitField0_", "timestamp_", "sportInfo_", "sport_", "status_", "activityFileIds_", "unknown6_", "unknown10_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0007\u0000\u0001\u0001\n\u0007\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u1009\u0001\u0003\u100b\u0002\u0004\u100b\u0003\u0005\u100a\u0004\u0006\u100b\u0005\n\u100b\u0006", objects);
    }

    public final int getStatus() {
        return this.status_;
    }

    public final boolean hasStatus() {
        return (this.bitField0_ & 8) != 0;
    }
}
