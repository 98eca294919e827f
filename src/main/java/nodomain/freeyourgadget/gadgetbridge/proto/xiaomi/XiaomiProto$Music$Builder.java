package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Music.newBuilder() casts createBuilder()'s result to this type.
 */
public final class XiaomiProto$Music$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Music$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
