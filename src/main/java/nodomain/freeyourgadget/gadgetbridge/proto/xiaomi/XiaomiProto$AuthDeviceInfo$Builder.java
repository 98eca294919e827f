/*
 * Fills in a device-info message field by field: each setter calls copyOnWrite and then hands the
 * value to the matching setter on the wrapped instance, which stores it and sets that field's
 * presence bit.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import android.os.Build;

import com.google.protobuf.GeneratedMessageLite;

public final class XiaomiProto$AuthDeviceInfo$Builder extends XiaomiProto$BaseBuilder {
    public XiaomiProto$AuthDeviceInfo$Builder(GeneratedMessageLite lite) {
        super(lite);
    }

    public final void setPhoneApiLevel(float f) {
        copyOnWrite();
        ((XiaomiProto$AuthDeviceInfo) this.instance).setPhoneApiLevel$1(f);
    }

    /**
     * Takes no argument because the message's setPhoneName$1 reads Build.MODEL itself, so the
     * stored name is always the phone's model string.
     */
    public final void setPhoneName() {
        String str = Build.MODEL;
        copyOnWrite();
        ((XiaomiProto$AuthDeviceInfo) this.instance).setPhoneName$1();
    }

    /**
     * A null region makes the message setter's str.getClass() throw NullPointerException after
     * copyOnWrite has run.
     */
    public final void setRegion(String str) {
        copyOnWrite();
        ((XiaomiProto$AuthDeviceInfo) this.instance).setRegion$1(str);
    }

    /**
     * Always stores 0 while still setting the field's presence bit.
     */
    public final void setUnknown1$1() {
        copyOnWrite();
        ((XiaomiProto$AuthDeviceInfo) this.instance).setUnknown1$1$1();
    }

    public final void setUnknown3(int i) {
        copyOnWrite();
        ((XiaomiProto$AuthDeviceInfo) this.instance).setUnknown3$1(i);
    }
}
