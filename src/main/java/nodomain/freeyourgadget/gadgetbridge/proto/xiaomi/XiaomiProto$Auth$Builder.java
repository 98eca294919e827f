package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Auth.newBuilder() casts createBuilder()'s result to this type.
 */
public final class XiaomiProto$Auth$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Auth$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
