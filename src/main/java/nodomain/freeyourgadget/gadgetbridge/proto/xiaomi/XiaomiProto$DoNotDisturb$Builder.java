package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * DoNotDisturb.newBuilder casts createBuilder's result to this type, so they must match.
 */
public final class XiaomiProto$DoNotDisturb$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$DoNotDisturb$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
