package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$WorkoutOpenWatch extends GeneratedMessageLite {
    public static final int MODE_FIELD_NUMBER = 3;
    private static volatile Parser PARSER = null;
    public static final int SPORT_FIELD_NUMBER = 1;
    public static final int UNKNOWN2_FIELD_NUMBER = 2;
    private int bitField0_;
    private int mode_;
    private int sport_;
    private int unknown2_;
    private static final XiaomiProto$WorkoutOpenWatch DEFAULT_INSTANCE = new XiaomiProto$WorkoutOpenWatch();
    public static XiaomiProto$WorkoutOpenWatch getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WorkoutOpenWatch.class, DEFAULT_INSTANCE);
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
                            synchronized (XiaomiProto$WorkoutOpenWatch.class) {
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
            return new XiaomiProto$WorkoutOpenWatch();
        }
        Object[] objects = {"bitField0_", "sport_", "unknown2_", "mode_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u100b\u0002", objects);
    }

    public final int getSport() {
        return this.sport_;
    }
}
