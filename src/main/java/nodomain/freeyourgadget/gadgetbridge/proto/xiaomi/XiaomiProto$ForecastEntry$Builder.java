/*
 * Builder for ForecastEntry, created by its dynamicMethod and newBuilder from the ForecastEntry
 * default instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$ForecastEntry$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$ForecastEntry$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
