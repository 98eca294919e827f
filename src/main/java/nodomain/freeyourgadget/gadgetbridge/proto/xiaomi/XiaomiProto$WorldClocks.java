package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import androidx.fragment.app.SpecialEffectsController$Operation$LifecycleImpact$EnumUnboxingSharedUtility;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$DefaultInstanceBasedParser;
import com.google.protobuf.Internal$ProtobufList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtobufArrayList;

public final class XiaomiProto$WorldClocks extends GeneratedMessageLite {
    private static volatile Parser PARSER = null;
    public static final int WORLDCLOCK_FIELD_NUMBER = 1;
    private Internal$ProtobufList worldClock_ = ProtobufArrayList.EMPTY_LIST;
    private static final XiaomiProto$WorldClocks DEFAULT_INSTANCE = new XiaomiProto$WorldClocks();

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$WorldClocks.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, GeneratedMessageLite arg) {
        int ordinal = SpecialEffectsController$Operation$LifecycleImpact$EnumUnboxingSharedUtility.ordinal(methodToInvoke);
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
                            synchronized (XiaomiProto$WorldClocks.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite$DefaultInstanceBasedParser();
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
            return new XiaomiProto$WorldClocks();
        }
        Object[] objects = {"worldClock_"};
        return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001a", objects);
    }
}
