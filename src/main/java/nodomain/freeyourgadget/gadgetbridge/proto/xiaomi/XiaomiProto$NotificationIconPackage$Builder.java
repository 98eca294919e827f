/*
 * Builder for NotificationIconPackage; its dynamicMethod builds one around the default instance,
 * and newBuilder casts to this type.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$NotificationIconPackage$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$NotificationIconPackage$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
