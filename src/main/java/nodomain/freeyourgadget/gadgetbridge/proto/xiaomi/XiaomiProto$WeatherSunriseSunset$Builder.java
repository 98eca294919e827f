/*
 * Builder for WeatherSunriseSunset, made by case 4 of its dynamicMethod from the default instance
 * and returned by newBuilder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$WeatherSunriseSunset$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$WeatherSunriseSunset$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
