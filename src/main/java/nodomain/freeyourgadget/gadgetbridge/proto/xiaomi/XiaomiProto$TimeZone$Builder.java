/*
 * Builder for TimeZone messages; its constructor only forwards the given message to
 * XiaomiProto$BaseBuilder, adding nothing else.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$TimeZone$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$TimeZone$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
