package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * WeatherUnitValue.newBuilder casts to this class, so dynamicMethod case 4 must build it.
 */
public final class XiaomiProto$WeatherUnitValue$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$WeatherUnitValue$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
