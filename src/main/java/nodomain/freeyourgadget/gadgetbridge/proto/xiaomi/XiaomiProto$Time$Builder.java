/*
 * Builder that Time.newBuilder returns; it only hands the default Time message to
 * XiaomiProto$BaseBuilder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$Time$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Time$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
