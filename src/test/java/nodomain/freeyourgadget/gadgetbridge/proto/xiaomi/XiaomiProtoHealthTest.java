/*
 * Builds the Health messages for the activity file list request and the file confirm through the
 * lite builders, checks their exact wire bytes, and parses them back.
 */
package nodomain.freeyourgadget.gadgetbridge.proto.xiaomi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import org.junit.Test;

/** The Health fields of the activity file list request (8/1) and the file confirm (8/5). */
public class XiaomiProtoHealthTest {
    @Test
    public void listRequestAndConfirmKeepTheirFields() throws Exception {
        // The setters sit on the message class, so each builder's copy-on-write instance is set
        // directly before build returns it.
        XiaomiProto$ActivitySyncRequestToday$Builder today = XiaomiProto$ActivitySyncRequestToday.newBuilder();
        ((XiaomiProto$ActivitySyncRequestToday) today.copyOnWriteInstance()).setUnknown1(0);
        XiaomiProto$Health$Builder list = XiaomiProto$Health.newBuilder();
        ((XiaomiProto$Health) list.copyOnWriteInstance())
                .setActivitySyncRequestToday((XiaomiProto$ActivitySyncRequestToday) today.build());
        // 0x2a is field 5 with length 2. It holds field 1 as varint 0 (0x08, 0), so the zero value
        // is written out.
        assertArrayEquals(new byte[] {0x2a, 2, 0x08, 0}, list.build().toByteArray());

        byte[] id = {0x00, (byte) 0xF1, 0x53, 0x65, 0x20, 0x04, 0x00};
        XiaomiProto$Health$Builder confirm = XiaomiProto$Health.newBuilder();
        ((XiaomiProto$Health) confirm.copyOnWriteInstance()).setActivitySyncAckFileIds(ByteString.copyFrom(id));
        byte[] bytes = confirm.build().toByteArray();
        // 0x1a is field 3 with wire type 2, which carries the id bytes.
        assertEquals(0x1a, bytes[0]);
        XiaomiProto$Health read = (XiaomiProto$Health) XiaomiProto$Health.getDefaultInstance()
                .getParserForType().parseFrom(bytes);
        assertArrayEquals(id, read.getActivitySyncAckFileIds().toByteArray());
        assertTrue(((XiaomiProto$Health) XiaomiProto$Health.getDefaultInstance().getParserForType()
                .parseFrom(new byte[] {0x2a, 2, 0x08, 0})).hasActivitySyncRequestToday());
    }
}
