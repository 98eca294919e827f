package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString$LiteralByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

public final class XiaomiProto$PhoneNonce$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$PhoneNonce$Builder(GeneratedMessageLite generatedMessageLite) {
        super(generatedMessageLite);
    }

    public final void setNonce(ByteString$LiteralByteString nonce) {
        // copyOnWrite must come first so the nonce is written to this builder's own copy, not the
        // default instance.
        copyOnWrite();
        ((XiaomiProto$PhoneNonce) this.instance).setNonce$1(nonce);
    }
}
