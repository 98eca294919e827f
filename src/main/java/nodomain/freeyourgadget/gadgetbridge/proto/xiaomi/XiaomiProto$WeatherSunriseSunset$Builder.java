package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * WeatherSunriseSunset.newBuilder casts to this class, so dynamicMethod case 4 must build it.
 */
public final class XiaomiProto$WeatherSunriseSunset$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$WeatherSunriseSunset$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
