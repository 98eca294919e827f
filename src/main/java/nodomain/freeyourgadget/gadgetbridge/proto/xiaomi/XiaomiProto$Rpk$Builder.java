package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

/**
 * The builder that Rpk and the messages without a builder of their own create in case 4.
 */
public final class XiaomiProto$Rpk$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Rpk$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
