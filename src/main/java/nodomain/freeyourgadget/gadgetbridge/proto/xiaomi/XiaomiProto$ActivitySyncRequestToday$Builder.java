package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

/**
 * ActivitySyncRequestToday passes its DEFAULT_INSTANCE here as the message to start building from.
 */
public final class XiaomiProto$ActivitySyncRequestToday$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$ActivitySyncRequestToday$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
