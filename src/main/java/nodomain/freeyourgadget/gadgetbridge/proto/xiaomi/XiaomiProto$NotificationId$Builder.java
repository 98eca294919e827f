/*
 * Builder for NotificationId; dynamicMethod creates it from the default instance, and newBuilder
 * returns it cast to this type.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$NotificationId$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$NotificationId$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
