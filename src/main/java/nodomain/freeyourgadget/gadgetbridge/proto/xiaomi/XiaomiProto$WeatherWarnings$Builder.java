/*
 * Builder for WeatherWarnings, made from its default instance by dynamicMethod case 4 and cast to
 * this type in newBuilder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$WeatherWarnings$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$WeatherWarnings$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
