package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * WeatherRange.newBuilder casts to this class, so dynamicMethod case 4 builds it.
 */
public final class XiaomiProto$WeatherRange$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$WeatherRange$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
