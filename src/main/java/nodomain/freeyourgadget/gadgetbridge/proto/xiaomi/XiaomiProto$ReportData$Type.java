package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.Internal.EnumLite;

/**
 * The kind of data a ReportData asks for; numbers in parentheses are the wire values.
 */
public enum XiaomiProto$ReportData$Type implements EnumLite {
    DEVICE_LOG(0),
    DUMP_LOG(1);

    private final int value;

    XiaomiProto$ReportData$Type(int number) {
        this.value = number;
    }

    public static XiaomiProto$ReportData$Type forNumber(int number) {
        switch (number) {
            case 0:
                return DEVICE_LOG;
            case 1:
                return DUMP_LOG;
            default:
                return null;
        }
    }

    @Override
    public final int getNumber() {
        return this.value;
    }
}
