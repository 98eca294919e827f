/*
 * Builder whose constructor takes a message's default instance and hands it unchanged to the base
 * builder's constructor.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$WeatherMetadata$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$WeatherMetadata$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
