/*
 * Builder that WeatherLocations.newBuilder obtains through dynamicMethod, seeded with
 * WeatherLocations' default instance and passed to the base builder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$WeatherLocations$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$WeatherLocations$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
