package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * DataUploadRequest.newBuilder casts to this class, so its dynamicMethod must return this builder.
 */
public final class XiaomiProto$DataUploadRequest$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$DataUploadRequest$Builder(GeneratedMessageLite lite) {
        super(lite);
    }
}
