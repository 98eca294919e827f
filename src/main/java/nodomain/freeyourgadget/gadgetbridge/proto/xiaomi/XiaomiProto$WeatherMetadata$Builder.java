package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

/**
 * The parent constructor keeps the given default instance as this builder's starting message.
 */
public final class XiaomiProto$WeatherMetadata$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$WeatherMetadata$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
