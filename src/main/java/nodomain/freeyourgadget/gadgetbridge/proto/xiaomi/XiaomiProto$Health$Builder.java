package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Health.newBuilder() casts createBuilder()'s result to this type.
 */
public final class XiaomiProto$Health$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Health$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
