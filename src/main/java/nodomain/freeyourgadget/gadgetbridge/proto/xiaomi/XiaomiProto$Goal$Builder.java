/*
 * Builder that DisplayItems, FirmwareInstallRequest and FirmwareInstallResponse return from
 * dynamicMethod, each passing its own default instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$Goal$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$Goal$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
