/*
 * Round-trips the band's Command through the protobuf-lite runtime. A built request must parse
 * back equal and re-encode to the same bytes. A Command without its required type must fail both
 * build and parse. A hand-written system result must decode its type and status, and an undeclared
 * field must survive parse and write.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UninitializedMessageException;

import org.junit.Test;

/** Round trips of the band's Command through the protobuf-lite runtime. */
public class XiaomiProtoTest {
    /** A device-log request as the log screen sends it: type 2, subtype 80, system.reportData. */
    private static XiaomiProto$Command$Builder reportDataRequest() {
        XiaomiProto$ReportData$Builder reportData = XiaomiProto$ReportData.newBuilder();
        ((XiaomiProto$ReportData) reportData.copyOnWriteInstance()).setType();
        XiaomiProto$System$Builder system = XiaomiProto$System.newBuilder();
        ((XiaomiProto$System) system.copyOnWriteInstance()).setReportData((XiaomiProto$ReportData) reportData.build());
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(2);
        command.setSubtype(80);
        command.setSystem(system);
        return command;
    }

    @Test
    public void commandSurvivesWriteAndParse() {
        XiaomiProto$Command sent = (XiaomiProto$Command) reportDataRequest().build();
        byte[] bytes = sent.toByteArray();
        XiaomiProto$Command read = XiaomiProto$Command.parseFrom(bytes);
        assertEquals(sent, read);
        assertEquals(2, read.getType());
        assertEquals(80, read.getSubtype());
        assertTrue(read.hasSystem());
        assertArrayEquals(bytes, read.toByteArray());
    }

    @Test
    public void commandWithoutTypeIsRefused() {
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setSubtype(80);
        // build throws on the missing required field, but buildPartial skips that check, so bytes
        // can still be made and then rejected by parseFrom.
        assertThrows(UninitializedMessageException.class, command::build);
        byte[] bytes = command.buildPartial().toByteArray();
        assertThrows(InvalidProtocolBufferException.class, () -> XiaomiProto$Command.parseFrom(bytes));
    }

    @Test
    public void reportDataResultDecodesItsStatus() {
        int deviceLog = XiaomiProto$ReportData$Type.DEVICE_LOG.getNumber();
        // The fixed lengths 7 and 4 in the bytes assume each varint fits one byte, which holds for
        // these status values.
        for (int status : new int[] {0, 1, 3, 10}) {
            // type 2, subtype 81, system (4) { reportDataResult (51) { type (1), status (2) } }
            byte[] bytes = {0x08, 2, 0x10, 81, 0x22, 7, (byte) 0x9a, 0x03, 4, 0x08, (byte) deviceLog, 0x10, (byte) status};
            // 0x22 opens field 4 with length 7. 0x9a 0x03 is the varint 410, which is field 51 × 8
            // + wire type 2, followed by length 4 and the type and status varints.
            XiaomiProto$Command command = XiaomiProto$Command.parseFrom(bytes);
            assertTrue(command.getSystem().hasReportDataResult());
            XiaomiProto$ReportData$Result result = command.getSystem().getReportDataResult();
            assertEquals(XiaomiProto$ReportData$Type.DEVICE_LOG, result.getType());
            assertEquals(status, result.getStatus().value);
        }
    }

    @Test
    public void unknownFieldSurvivesRoundTrip() {
        // type 2, subtype 80, then field 50 (varint 7), which Command does not declare.
        byte[] bytes = {0x08, 2, 0x10, 80, (byte) 0x90, 0x03, 7};
        // 0x90 0x03 is the varint 400, which is field 50 × 8 + wire type 0. It is kept as an
        // unknown field and written back in place, so the bytes match.
        XiaomiProto$Command command = XiaomiProto$Command.parseFrom(bytes);
        assertFalse(command.hasSystem());
        assertArrayEquals(bytes, command.toByteArray());
    }
}
