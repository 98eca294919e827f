/*
 * Builder that WeatherForecast.newBuilder obtains through dynamicMethod, seeded with
 * WeatherForecast's default instance and passed to the base builder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$WeatherForecast$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$WeatherForecast$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
