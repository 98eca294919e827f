/*
 * Builder for Date that its newBuilder returns, built from the default instance and relying
 * entirely on XiaomiProto$BaseBuilder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$Date$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Date$Builder(GeneratedMessageLite lite) {
        super(lite);
    }
}
