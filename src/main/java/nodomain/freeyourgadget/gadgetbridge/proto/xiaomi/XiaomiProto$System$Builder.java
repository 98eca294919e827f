package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * System.newBuilder() casts createBuilder()'s result to this type, so System's builder case must
 * construct this class.
 */
public final class XiaomiProto$System$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$System$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
