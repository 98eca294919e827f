/*
 * Builder for phone nonce messages whose one setter stores the nonce on the message being built.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$PhoneNonce$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$PhoneNonce$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }

    public final void setNonce(ByteString nonce) {
        // Copy before writing, because the builder starts from the message's shared default
        // instance.
        copyOnWrite();
        ((XiaomiProto$PhoneNonce) this.instance).setNonce$1(nonce);
    }
}
