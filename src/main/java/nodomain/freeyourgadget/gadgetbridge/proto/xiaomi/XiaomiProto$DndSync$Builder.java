/*
 * Builder for DndSync messages, created by DndSync.dynamicMethod and newBuilder from the DndSync
 * default instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$DndSync$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$DndSync$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
