/*
 * Builder for Stress messages; only passes the given message to XiaomiProto$BaseBuilder and adds
 * no members.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$Stress$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Stress$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
