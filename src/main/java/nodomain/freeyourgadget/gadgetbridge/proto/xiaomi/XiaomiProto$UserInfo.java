package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$UserInfo extends GeneratedMessageLite {
    public static final int BIRTHDAY_FIELD_NUMBER = 3;
    private static final XiaomiProto$UserInfo DEFAULT_INSTANCE;
    public static final int GENDER_FIELD_NUMBER = 4;
    public static final int GOALCALORIES_FIELD_NUMBER = 6;
    public static final int GOALMOVING_FIELD_NUMBER = 11;
    public static final int GOALSTANDING_FIELD_NUMBER = 9;
    public static final int GOALSTEPS_FIELD_NUMBER = 7;
    public static final int HEIGHT_FIELD_NUMBER = 1;
    public static final int MAXHEARTRATE_FIELD_NUMBER = 5;
    private static volatile Parser PARSER = null;
    public static final int WEIGHT_FIELD_NUMBER = 2;
    private int bitField0_;
    private int birthday_;
    private int gender_;
    private int goalCalories_;
    private int goalMoving_;
    private int goalStanding_;
    private int goalSteps_;
    private int height_;
    private int maxHeartRate_;
    private float weight_;

    static {
        XiaomiProto$UserInfo instance = new XiaomiProto$UserInfo();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$UserInfo.class, instance);
    }

    public XiaomiProto$UserInfo() {
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg1, Object unused) {
        int ordinal = methodToInvoke.ordinal();
        if (ordinal == 0) {
            return (byte) 1;
        }
        if (ordinal == 2) {
            Object[] objects = {"bitField0_", "height_", "weight_", "birthday_", "gender_", "maxHeartRate_", "goalCalories_", "goalSteps_", "goalStanding_", "goalMoving_"};
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\t\0\u0001\u0001\u000b\t\0\0\0\u0001\u100b\0\u0002\u1001\u0001\u0003\u100b\u0002\u0004\u100b\u0003\u0005\u100b\u0004\u0006\u100b\u0005\u0007\u100b\u0006\t\u100b\u0007\u000b\u100b\b", objects);
        }
        if (ordinal == 3) {
            return new XiaomiProto$UserInfo();
        }
        if (ordinal == 4) {
            return new XiaomiProto$Stress$Builder(DEFAULT_INSTANCE);
        }
        if (ordinal == 5) {
            return DEFAULT_INSTANCE;
        }
        if (ordinal != 6) {
            throw null;
        }
        Parser parser = PARSER;
        if (parser == null) {
            synchronized (XiaomiProto$UserInfo.class) {
                Parser parser2 = PARSER;
                if (parser2 == null) {
                    parser2 = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                    PARSER = parser2;
                }
                parser = parser2;
            }
        }
        return parser;
    }
}
