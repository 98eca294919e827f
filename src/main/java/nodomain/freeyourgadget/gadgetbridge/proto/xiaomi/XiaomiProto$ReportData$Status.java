package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import com.google.protobuf.Internal.EnumLite;

/**
 * The band's answer to a ReportData; value is the wire number: 0 ok, 1 no data, 2 direct upload
 * unsupported, 3 busy, 10 rejected.
 */
public enum XiaomiProto$ReportData$Status implements EnumLite {
    OK(0),
    NO_DATA(1),
    DIRECT_UPLOAD_UNSUPPORTED(2),
    BUSY(3),
    REJECTED(10);

    public final int value;

    XiaomiProto$ReportData$Status(int number) {
        this.value = number;
    }

    public static XiaomiProto$ReportData$Status forNumber(int number) {
        switch (number) {
            case 0:
                return OK;
            case 1:
                return NO_DATA;
            case 2:
                return DIRECT_UPLOAD_UNSUPPORTED;
            case 3:
                return BUSY;
            case 10:
                return REJECTED;
            default:
                return null;
        }
    }

    @Override
    public final int getNumber() {
        return this.value;
    }
}
