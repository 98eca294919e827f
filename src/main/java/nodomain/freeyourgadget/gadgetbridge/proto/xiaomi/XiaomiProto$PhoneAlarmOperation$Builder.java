/*
 * Builder for phone alarm operation messages, created by that message's newBuilder from its shared
 * default instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$PhoneAlarmOperation$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$PhoneAlarmOperation$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
