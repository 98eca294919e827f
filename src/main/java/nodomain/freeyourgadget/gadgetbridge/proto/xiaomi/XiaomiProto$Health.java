package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$Health extends GeneratedMessageLite {
    public static final int ACTIVITYREQUESTFILEIDS_FIELD_NUMBER = 2;
    private static final XiaomiProto$Health DEFAULT_INSTANCE = new XiaomiProto$Health();
    private static volatile Parser PARSER = null;
    public static final int REALTIMESTATS_FIELD_NUMBER = 39;
    public static final int SPO2_FIELD_NUMBER = 7;
    public static final int STANDINGREMINDER_FIELD_NUMBER = 9;
    public static final int STRESS_FIELD_NUMBER = 10;
    public static final int USERINFO_FIELD_NUMBER = 1;
    public static final int WORKOUTOPENREPLY_FIELD_NUMBER = 26;
    public static final int WORKOUTOPENWATCH_FIELD_NUMBER = 25;
    public static final int WORKOUTSTATUSWATCH_FIELD_NUMBER = 20;
    public static final int WORKOUTLOCATION_FIELD_NUMBER = 40;
    private ByteString activityRequestFileIds_ = ByteString.EMPTY;
    private int bitField0_;
    private XiaomiProto$RealTimeStats realTimeStats_;
    private XiaomiProto$SpO2 spo2_;
    private XiaomiProto$StandingReminder standingReminder_;
    private XiaomiProto$Stress stress_;
    private XiaomiProto$UserInfo userInfo_;
    private XiaomiProto$WorkoutOpenReply workoutOpenReply_;
    private XiaomiProto$WorkoutOpenWatch workoutOpenWatch_;
    private XiaomiProto$WorkoutStatusWatch workoutStatusWatch_;
    private XiaomiProto$WorkoutLocation workoutLocation_;
    private byte memoizedIsInitialized = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$Health.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$Health getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static XiaomiProto$Health$Builder newBuilder() {
        return (XiaomiProto$Health$Builder) DEFAULT_INSTANCE.createBuilder();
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
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\n\u0000\u0001\u0001\u0028\n\u0000\u0000\u0001\u0001\u1009\u0000\u0002\u100a\u0001\u0007\u1009\u0002\u0009\u1409\u0003\n\u1009\u0004\u0014\u1009\u0005\u0019\u1009\u0006\u001a\u1009\u0007\u0027\u1009\u0008\u0028\u1009\u0009", new Object[]{"bitField0_", "userInfo_", "activityRequestFileIds_", "spo2_", "standingReminder_", "stress_", "workoutStatusWatch_", "workoutOpenWatch_", "workoutOpenReply_", "realTimeStats_", "workoutLocation_"});
            case 3:
                return new XiaomiProto$Health();
            case 4:
                return new XiaomiProto$Health$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$Health.class) {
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

    public final ByteString getActivityRequestFileIds() {
        return this.activityRequestFileIds_;
    }

    public final XiaomiProto$RealTimeStats getRealTimeStats() {
        XiaomiProto$RealTimeStats realTimeStats = this.realTimeStats_;
        return realTimeStats == null ? XiaomiProto$RealTimeStats.getDefaultInstance() : realTimeStats;
    }

    public final XiaomiProto$WorkoutOpenWatch getWorkoutOpenWatch() {
        XiaomiProto$WorkoutOpenWatch workoutOpenWatch = this.workoutOpenWatch_;
        return workoutOpenWatch == null ? XiaomiProto$WorkoutOpenWatch.getDefaultInstance() : workoutOpenWatch;
    }

    public final XiaomiProto$WorkoutStatusWatch getWorkoutStatusWatch() {
        XiaomiProto$WorkoutStatusWatch workoutStatusWatch = this.workoutStatusWatch_;
        return workoutStatusWatch == null ? XiaomiProto$WorkoutStatusWatch.getDefaultInstance() : workoutStatusWatch;
    }

    public final boolean hasActivityRequestFileIds() {
        if ((this.bitField0_ & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasRealTimeStats() {
        if ((this.bitField0_ & 256) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasWorkoutOpenWatch() {
        if ((this.bitField0_ & 64) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasWorkoutStatusWatch() {
        if ((this.bitField0_ & 32) != 0) {
            return true;
        }
        return false;
    }

    public final void setWorkoutOpenReply(XiaomiProto$WorkoutOpenReply workoutOpenReply) {
        this.workoutOpenReply_ = workoutOpenReply;
        this.bitField0_ |= 128;
    }

    public final XiaomiProto$WorkoutLocation getWorkoutLocation() {
        XiaomiProto$WorkoutLocation workoutLocation = this.workoutLocation_;
        return workoutLocation == null ? XiaomiProto$WorkoutLocation.getDefaultInstance() : workoutLocation;
    }

    public final boolean hasWorkoutLocation() {
        return (this.bitField0_ & 512) != 0;
    }

    public final void setWorkoutLocation(XiaomiProto$WorkoutLocation workoutLocation) {
        this.workoutLocation_ = workoutLocation;
        this.bitField0_ |= 512;
    }

    public final void setActivityRequestFileIds(ByteString activityRequestFileIds) {
        this.activityRequestFileIds_ = activityRequestFileIds;
        this.bitField0_ |= 2;
    }
}
