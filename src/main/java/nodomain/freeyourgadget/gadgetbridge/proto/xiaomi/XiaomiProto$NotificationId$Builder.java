package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

public final class XiaomiProto$NotificationId$Builder extends GeneratedMessageLite$Builder {
    /**
     * NotificationId.dynamicMethod passes its default instance here; newBuilder casts the created
     * builder to this type.
     */
    public XiaomiProto$NotificationId$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
