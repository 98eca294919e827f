/*
 * Builder for Notification2 messages, which Notification2's newBuilder gets through dynamicMethod
 * from its default instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$Notification2$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Notification2$Builder(GeneratedMessageLite lite) {
        super(lite);
    }
}
