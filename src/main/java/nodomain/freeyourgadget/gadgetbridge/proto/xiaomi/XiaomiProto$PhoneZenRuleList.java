package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

import java.util.List;

/**
 * System field 71.
 */
public final class XiaomiProto$PhoneZenRuleList extends GeneratedMessageLite {
    private static final XiaomiProto$PhoneZenRuleList DEFAULT_INSTANCE = new XiaomiProto$PhoneZenRuleList();
    private static volatile Parser PARSER = null;
    public static final int RULE_FIELD_NUMBER = 1;
    private ProtobufList rule_ = emptyProtobufList();

    static {
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$PhoneZenRuleList.class, DEFAULT_INSTANCE);
    }

    public static XiaomiProto$PhoneZenRuleList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", new Object[]{"rule_", XiaomiProto$PhoneZenRule.class});
            case 3:
                return new XiaomiProto$PhoneZenRuleList();
            case 4:
                return new XiaomiProto$Rpk$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$PhoneZenRuleList.class) {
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

    public final List<XiaomiProto$PhoneZenRule> getRuleList() {
        return this.rule_;
    }
}
