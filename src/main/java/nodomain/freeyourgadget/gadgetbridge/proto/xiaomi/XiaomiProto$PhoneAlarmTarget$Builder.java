/*
 * Builder for phone alarm target messages, created by that message's newBuilder from its shared
 * default instance.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$PhoneAlarmTarget$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$PhoneAlarmTarget$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }
}
