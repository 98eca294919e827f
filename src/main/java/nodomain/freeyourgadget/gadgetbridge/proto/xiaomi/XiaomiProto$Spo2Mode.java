/*
 * Enumerates three SpO2 measurement modes, each storing the integer that getNumber returns as its
 * protobuf wire value.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.Internal.EnumLite;

public enum XiaomiProto$Spo2Mode implements EnumLite {
    SPO2_MODE_OFF(0),
    SPO2_MODE_SLEEP_ONLY(1),
    SPO2_MODE_ALL_DAY(2);

    private final int value;

    XiaomiProto$Spo2Mode(int number) {
        this.value = number;
    }

    @Override
    public final int getNumber() {
        return this.value;
    }
}
