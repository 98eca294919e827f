/*
 * Builder for Notification messages, which Notification's dynamicMethod creates from the default
 * instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$Notification$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Notification$Builder(GeneratedMessageLite lite) {
        super(lite);
    }
}
