package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * Protobuf-lite builder; all behaviour is inherited from the base builder.
 */
public final class XiaomiProto$ReportData$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$ReportData$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
