/*
 * Builder type for WeatherRange; its newBuilder casts the result of createBuilder to this class,
 * so the two must match.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$WeatherRange$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$WeatherRange$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
