package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal.ProtobufList;
import com.google.protobuf.Parser;

public final class XiaomiProto$ForecastEntries extends GeneratedMessageLite {
    private static final XiaomiProto$ForecastEntries DEFAULT_INSTANCE;
    public static final int ENTRY_FIELD_NUMBER = 1;
    private static volatile Parser PARSER;
    private ProtobufList entry_;
    private byte memoizedIsInitialized;

    static {
        XiaomiProto$ForecastEntries defaultInstance = new XiaomiProto$ForecastEntries();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$ForecastEntries.class, defaultInstance);
    }

    public XiaomiProto$ForecastEntries() {
        this.memoizedIsInitialized = 2;
        this.entry_ = emptyProtobufList();
    }

    public static XiaomiProto$ForecastEntries$Builder newBuilder() {
        return (XiaomiProto$ForecastEntries$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void addEntry$1(XiaomiProto$ForecastEntry value) {
        ProtobufList protobufList = this.entry_;
        if (!protobufList.isModifiable()) {
            protobufList = protobufList.mutableCopyWithCapacity(protobufList.size() * 2);
            this.entry_ = protobufList;
        }
        protobufList.add(value);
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
                {
                    // Encoded field layout of the message schema
                    Object[] fields = {"entry_", XiaomiProto$ForecastEntry.class};
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                            "\u0001\u0001\0\0\u0001\u0001\u0001\0\u0001\u0001\u0001\u041b", fields);
                }
            case 3:
                return new XiaomiProto$ForecastEntries();
            case 4:
                return new XiaomiProto$ForecastEntries$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                {
                    Parser parser = PARSER;
                    if (parser == null) {
                        Parser newParser;
                        synchronized (XiaomiProto$ForecastEntries.class) {
                            newParser = PARSER;
                            if (newParser == null) {
                                newParser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                PARSER = newParser;
                            }
                        }
                        return newParser;
                    }
                    return parser;
                }
            default:
                throw null;
        }
    }

    public final int getEntryCount() {
        return this.entry_.size();
    }
}
