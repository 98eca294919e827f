package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class XiaomiProto$DataUploadRequest extends GeneratedMessageLite {
    private static final XiaomiProto$DataUploadRequest DEFAULT_INSTANCE;
    public static final int MD5SUM_FIELD_NUMBER = 2;
    private static volatile Parser PARSER = null;
    public static final int SIZE_FIELD_NUMBER = 3;
    public static final int TYPE_FIELD_NUMBER = 1;
    private int bitField0_;
    private int size_;
    private int type_;
    private ByteString md5Sum_ = ByteString.EMPTY;

    static {
        XiaomiProto$DataUploadRequest instance = new XiaomiProto$DataUploadRequest();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(XiaomiProto$DataUploadRequest.class, instance);
    }

    public static XiaomiProto$DataUploadRequest$Builder newBuilder() {
        return (XiaomiProto$DataUploadRequest$Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke i, Object lite, Object unused) {
        switch (i.ordinal()) {
            case 0:
                return (byte) 1;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u100b\u0000\u0002\u100a\u0001\u0003\u100b\u0002", new Object[]{"bitField0_", "type_", "md5Sum_", "size_"});
            case 3:
                return new XiaomiProto$DataUploadRequest();
            case 4:
                return new XiaomiProto$DataUploadRequest$Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (XiaomiProto$DataUploadRequest.class) {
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

    public final void setMd5Sum(ByteString literalByteString) {
        this.bitField0_ |= 2;
        this.md5Sum_ = literalByteString;
    }

    public final void setSize(int i) {
        this.bitField0_ |= 4;
        this.size_ = i;
    }

    public final void setType$1() {
        this.bitField0_ |= 1;
        this.type_ = 50;
    }
}
