package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

public final class XiaomiProto$NotificationDismiss$Builder extends GeneratedMessageLite$Builder {
    /**
     * NotificationDismiss.dynamicMethod passes its default instance here; newBuilder casts the
     * created builder to this type.
     */
    public XiaomiProto$NotificationDismiss$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
