/*
 * Builder that WeatherLocation.newBuilder obtains through dynamicMethod, seeded with
 * WeatherLocation's default instance and passed to the base builder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$WeatherLocation$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$WeatherLocation$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
