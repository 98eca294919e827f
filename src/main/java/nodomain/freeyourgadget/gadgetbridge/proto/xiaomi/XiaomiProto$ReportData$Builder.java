/*
 * Wraps a protobuf lite default instance in the shared base builder and adds no behaviour of its
 * own.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$ReportData$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$ReportData$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
