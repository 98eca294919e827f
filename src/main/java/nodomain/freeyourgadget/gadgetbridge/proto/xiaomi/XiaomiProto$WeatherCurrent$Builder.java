/*
 * Builder that WeatherCurrent.newBuilder obtains through dynamicMethod, seeded with
 * WeatherCurrent's default instance and passed to the base builder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$WeatherCurrent$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$WeatherCurrent$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
