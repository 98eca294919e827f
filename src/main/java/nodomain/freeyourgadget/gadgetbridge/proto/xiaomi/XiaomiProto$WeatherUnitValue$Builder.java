/*
 * Builder for WeatherUnitValue; its dynamicMethod builds this around the default instance, which
 * all state handling passes to XiaomiProto$BaseBuilder.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$WeatherUnitValue$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$WeatherUnitValue$Builder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
