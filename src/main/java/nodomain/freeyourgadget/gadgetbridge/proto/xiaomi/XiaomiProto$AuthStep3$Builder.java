/*
 * Fills the two byte-string fields of a step-three message through copyOnWrite and the instance's
 * setters.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$AuthStep3$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$AuthStep3$Builder(GeneratedMessageLite lite) {
        super(lite);
    }

    /**
     * Sets presence bit 2; the field stays ByteString.EMPTY until this runs.
     */
    public final void setEncryptedDeviceInfo(ByteString byteString) {
        copyOnWrite();
        ((XiaomiProto$AuthStep3) this.instance).setEncryptedDeviceInfo$1(byteString);
    }

    public final void setEncryptedNonces(ByteString byteString) {
        copyOnWrite();
        ((XiaomiProto$AuthStep3) this.instance).setEncryptedNonces$1(byteString);
    }
}
