/*
 * Tells whether a raw integer read for an enum field matches a known constant, with one class
 * serving three enums chosen by the byte given to the constructor. Protobuf parsing calls
 * isInRange through one of the three shared instances; SpO2 passes INSTANCE for its mode field.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.Internal;

public final class XiaomiProto$Spo2Mode$Spo2ModeVerifier implements Internal.EnumVerifier {
    public static final XiaomiProto$Spo2Mode$Spo2ModeVerifier INSTANCE;
    public static final XiaomiProto$Spo2Mode$Spo2ModeVerifier INSTANCE_1;
    public static final XiaomiProto$Spo2Mode$Spo2ModeVerifier INSTANCE_2;
    // Selects which enum this shared verifier checks: 0 = Spo2Mode, 1 = ReportData.Status, otherwise ReportData.Type
    public final byte classId;

    static {
        XiaomiProto$Spo2Mode$Spo2ModeVerifier statusVerifier = new XiaomiProto$Spo2Mode$Spo2ModeVerifier((byte) 1);
        INSTANCE_1 = statusVerifier;
        XiaomiProto$Spo2Mode$Spo2ModeVerifier typeVerifier = new XiaomiProto$Spo2Mode$Spo2ModeVerifier((byte) 2);
        INSTANCE_2 = typeVerifier;
        XiaomiProto$Spo2Mode$Spo2ModeVerifier modeVerifier = new XiaomiProto$Spo2Mode$Spo2ModeVerifier((byte) 0);
        INSTANCE = modeVerifier;
    }

    public XiaomiProto$Spo2Mode$Spo2ModeVerifier(byte b) {
        this.classId = b;
    }

    public final boolean isInRange(int i) {
        switch (this.classId) {
            case 0:
                // Spo2Mode values are mapped here by hand: 0, 1 and 2 map to constants, and any
                // other number, such as 3, maps to null, so the result is false.
                return (i != 0 ? i != 1 ? i != 2 ? null : XiaomiProto$Spo2Mode.SPO2_MODE_ALL_DAY : XiaomiProto$Spo2Mode.SPO2_MODE_SLEEP_ONLY : XiaomiProto$Spo2Mode.SPO2_MODE_OFF) != null;
            case 1:
                return XiaomiProto$ReportData$Status.forNumber(i) != null;
            // Any classId besides 0 and 1 falls through to the Type enum.
            default:
                return XiaomiProto$ReportData$Type.forNumber(i) != null;
        }
    }
}
