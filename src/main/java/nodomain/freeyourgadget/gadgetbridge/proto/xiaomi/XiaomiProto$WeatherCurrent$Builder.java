package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * Made only by WeatherCurrent's newBuilder and dynamicMethod, both passing its shared
 * DEFAULT_INSTANCE.
 */
public final class XiaomiProto$WeatherCurrent$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$WeatherCurrent$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
