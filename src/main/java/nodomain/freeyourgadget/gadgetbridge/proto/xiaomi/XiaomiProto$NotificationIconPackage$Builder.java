package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

public final class XiaomiProto$NotificationIconPackage$Builder extends GeneratedMessageLite$Builder {
    /**
     * NotificationIconPackage.dynamicMethod passes its default instance here; newBuilder casts the
     * created builder to this type.
     */
    public XiaomiProto$NotificationIconPackage$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
