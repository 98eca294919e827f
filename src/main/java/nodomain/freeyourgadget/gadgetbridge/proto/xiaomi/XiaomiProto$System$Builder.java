/*
 * Builder that System.newBuilder returns; it only forwards the given message to
 * XiaomiProto$BaseBuilder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$System$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$System$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
