/*
 * Builder type that NotificationDismiss.newBuilder returns, after dynamicMethod creates it from
 * the message's default instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$NotificationDismiss$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$NotificationDismiss$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
