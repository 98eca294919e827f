package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$DataUploadAck extends GeneratedMessageLite {
    public static final int CHUNKSIZE_FIELD_NUMBER = 5;
    private static final XiaomiProto$DataUploadAck DEFAULT_INSTANCE;
    public static final int MD5SUM_FIELD_NUMBER = 1;
    private static volatile Parser PARSER = null;
    public static final int RESUMEPOSITION_FIELD_NUMBER = 4;
    public static final int UNKNOWN2_FIELD_NUMBER = 2;
    private int bitField0_;
    private int chunkSize_;
    private int resumePosition_;
    private int unknown2_;
    private ByteString md5Sum_ = ByteString.EMPTY;

    static {
        XiaomiProto$DataUploadAck instance = new XiaomiProto$DataUploadAck();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$DataUploadAck.class, instance);
    }

    public static XiaomiProto$DataUploadAck getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\u0000\u0001\u0001\u0005\u0004\u0000\u0000\u0000\u0001\u100a\u0000\u0002\u100b\u0001\u0004\u100b\u0002\u0005\u100b\u0003", new Object[]{"bitField0_", "md5Sum_", "unknown2_", "resumePosition_", "chunkSize_"});
            case 3:
                return new XiaomiProto$DataUploadAck();
            case 4:
                return new XiaomiProto$Goal$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$DataUploadAck.class) {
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

    public final int getChunkSize() {
        return this.chunkSize_;
    }

    public final int getResumePosition() {
        return this.resumePosition_;
    }

    public final int getUnknown2() {
        return this.unknown2_;
    }

    public final boolean hasChunkSize() {
        return (this.bitField0_ & 8) != 0;
    }
}
