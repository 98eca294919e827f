/*
 * Builder for DoNotDisturb messages, created by DoNotDisturb.dynamicMethod and newBuilder from the
 * DoNotDisturb default instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$DoNotDisturb$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$DoNotDisturb$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
