/*
 * Builder for MusicInfo messages, which MusicInfo's dynamicMethod creates from the default
 * instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$MusicInfo$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$MusicInfo$Builder(GeneratedMessageLite lite) {
        super(lite);
    }
}
