package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString$LiteralByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.GeneratedMessageLite$Builder;

public final class XiaomiProto$AuthStep3$Builder extends GeneratedMessageLite$Builder {
    public XiaomiProto$AuthStep3$Builder(GeneratedMessageLite lite) {
        super(lite);
    }

    /**
     * Marks field 2 present; without this call the message keeps an empty ByteString here.
     */
    public final void setEncryptedDeviceInfo(ByteString$LiteralByteString byteString) {
        copyOnWrite();
        ((XiaomiProto$AuthStep3) this.instance).setEncryptedDeviceInfo$1(byteString);
    }

    /**
     * Same for field 1, the encrypted nonces.
     */
    public final void setEncryptedNonces(ByteString$LiteralByteString byteString) {
        copyOnWrite();
        ((XiaomiProto$AuthStep3) this.instance).setEncryptedNonces$1(byteString);
    }
}
