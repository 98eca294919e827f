/*
 * Builder for DataUploadRequest that its newBuilder returns; it adds nothing beyond the
 * XiaomiProto$BaseBuilder it extends.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$DataUploadRequest$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$DataUploadRequest$Builder(GeneratedMessageLite lite) {
        super(lite);
    }
}
