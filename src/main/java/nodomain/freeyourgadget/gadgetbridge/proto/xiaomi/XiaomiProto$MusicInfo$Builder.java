package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * XiaomiProto$MusicInfo.newBuilder() creates this from the shared default instance; it adds no
 * setters.
 */
public final class XiaomiProto$MusicInfo$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$MusicInfo$Builder(GeneratedMessageLite lite) {
        super(lite);
    }
}
