package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Weather.newBuilder() casts createBuilder()'s result to this type.
 */
public final class XiaomiProto$Weather$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Weather$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
