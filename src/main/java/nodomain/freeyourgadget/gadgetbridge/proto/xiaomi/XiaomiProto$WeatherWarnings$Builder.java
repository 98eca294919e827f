package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * WeatherWarnings.newBuilder casts to this class, so dynamicMethod case 4 must build it.
 */
public final class XiaomiProto$WeatherWarnings$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$WeatherWarnings$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
