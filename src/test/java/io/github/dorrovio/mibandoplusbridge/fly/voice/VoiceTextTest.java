/*
 * Checks the Ogg Opus writer. Given per-packet sample counts from samplesPerPacket, toOggOpus must
 * emit an OpusHead page flagged beginning of stream, then a tags page, then one page per packet
 * with a running granule, the last page flagged end of stream. writePage must end a 255-byte
 * packet with a zero lacing value.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VoiceTextTest {
    @Test
    public void oggPagesCarryHeadTagsThenOnePacketEachWithRunningGranules() {
        ArrayList<byte[]> packets = new ArrayList<>(List.of(new byte[80], new byte[80], new byte[40]));
        packets.get(0)[0] = 0x08; // SILK 20 ms
        packets.get(1)[0] = 0x0b; // code 3 ...
        packets.get(1)[1] = 3;    // ... three 20 ms frames
        packets.get(2)[0] = (byte) 0xf8; // CELT 20 ms
        ByteBuffer ogg = ByteBuffer.wrap(VoiceText.toOggOpus(packets, VoiceText.samplesPerPacket(packets)))
                .order(ByteOrder.LITTLE_ENDIAN);

        int[] flags = {2, 0, 0, 0, 4};
        // Samples are at 48 kHz, so 20 ms is 960 samples. The code-3 packet holds three frames,
        // 960 × 3 = 2880. Both header pages keep granule 0.
        long[] granules = {0, 0, 960, 960 + 2880, 960 + 2880 + 960};
        int at = 0;
        for (int page = 0; page < 5; page++) {
            assertEquals(0x5367674f, ogg.getInt(at)); // "OggS"
            assertEquals(flags[page], ogg.get(at + 5));
            assertEquals(granules[page], ogg.getLong(at + 6));
            assertEquals(page, ogg.getInt(at + 18));
            int length = ogg.get(at + 27) & 0xff;
            if (page >= 2) {
                byte[] body = new byte[length];
                ogg.get(at + 28, body);
                assertArrayEquals(packets.get(page - 2), body);
            }
            at += 28 + length;
        }
        assertEquals(ogg.capacity(), at);
        assertEquals("OpusHead", new String(ogg.array(), 28, 8));
    }

    @Test
    public void aPacketOf255BytesEndsOnItsPageWithAZeroLacing() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        VoiceText.writePage(out, new byte[255], 0L, 1, 0, 0);
        byte[] page = out.toByteArray();
        // A lacing value of 255 means the packet goes on, so a 255-byte packet needs a closing 0:
        // two segments and 27 + 2 + 255 bytes.
        assertEquals(2, page[26]);
        assertEquals((byte) 255, page[27]);
        assertEquals(0, page[28]);
        assertEquals(27 + 2 + 255, page.length);
    }
}
