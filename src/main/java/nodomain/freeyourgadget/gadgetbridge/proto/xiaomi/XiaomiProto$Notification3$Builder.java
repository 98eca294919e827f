/*
 * Builder for Notification3 messages that only passes its given message to the
 * XiaomiProto$BaseBuilder constructor.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$Notification3$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Notification3$Builder(GeneratedMessageLite lite) {
        super(lite);
    }
}
