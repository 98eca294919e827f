package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * Starts from WeatherLocations's DEFAULT_INSTANCE, whose location list is the shared EMPTY_LIST,
 * copied before adds.
 */
public final class XiaomiProto$WeatherLocations$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$WeatherLocations$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
