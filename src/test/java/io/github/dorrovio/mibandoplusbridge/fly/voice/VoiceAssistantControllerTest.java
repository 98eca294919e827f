/*
 * Drives VoiceAssistantController.onAivs with sequenced envelopes to check which audio gets
 * counted and split into Opus packets, then tests the fixed-size packet splitter on its own.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantControllerTest {
    /**
     * Builds one instruction (type in field 1, each chunk in field 4, session in field 13) and
     * wraps it alone in an envelope.
     */
    private static byte[] frame(int type, int session, byte[]... audio) {
        ByteArrayOutputStream instruction = new ByteArrayOutputStream();
        VoiceText.fieldVarint(instruction, 1, type);
        for (byte[] chunk : audio) VoiceText.fieldBytes(4, instruction, chunk);
        VoiceText.fieldVarint(instruction, 13, session);
        return VoiceText.wrapper(List.of(instruction.toByteArray()));
    }

    @Test
    public void repeatsForeignSessionsAndBadPayloadsAreNotCaptured() {
        VoiceAssistantController controller = new VoiceAssistantController(RuntimeEnvironment.getApplication(),
                null, null, null, null, null);
        try {
            controller.onAivs(1, frame(1, 3));
            byte[] audio = frame(5, 3, new byte[120]);
            controller.onAivs(2, audio);
            // Sequence 2 again with the same bytes is a repeat, so audioCommands stays at 1.
            controller.onAivs(2, audio);
            assertEquals(1, controller.audioCommands);
            // the same bytes under the next sequence are new audio
            controller.onAivs(3, audio);
            assertEquals(2, controller.audioCommands);
            // three 80-byte packets from 240 bytes in 120-byte chunks
            assertEquals(3, controller.opusPackets.size());

            // Audio for session 4 and a cut payload under sequence 5 are not captured:
            // audioCommands stays at 2 and desyncCount reads 2.
            controller.onAivs(4, frame(5, 4, new byte[120]));
            controller.onAivs(5, new byte[] {(byte) 0x82, 0x01, 0x09});
            assertEquals(2, controller.audioCommands);
            assertEquals(2, controller.desyncCount);
        } finally {
            controller.close();
        }
    }

    @Test
    public void theSplitterCarriesRemaindersAndDropsImplausiblePackets() {
        VoiceOpusFrames$FixedPacketSplitter splitter = new VoiceOpusFrames$FixedPacketSplitter();
        // 150 bytes in give one 80-byte packet and leave 70 pending, and those 70 begin with the
        // code-3 header written at offset 80.
        splitter.pending = new byte[80];
        List<String> log = new ArrayList<>();
        splitter.invalidSink = log::add;
        byte[] first = new byte[150];
        first[80] = 0x0b; // code 3 ...
        first[81] = 3;    // ... three frames
        assertEquals(1, splitter.accept(first).size());
        assertEquals(70, splitter.pendingBytes);
        byte[] second = new byte[90];
        second[10] = 0x0b; // code 3 with 63 frames: more than Opus allows
        second[11] = 63;
        // Ten of the next 90 bytes complete the pending 70 into a valid packet starting with 0x0b;
        // the other 80 start with a 63-frame header, so they are dropped, counted and logged with
        // their size and first byte.
        List<byte[]> packets = splitter.accept(second);
        assertEquals(1, packets.size());
        assertEquals(0x0b, packets.get(0)[0]);
        assertEquals(0, splitter.pendingBytes);
        assertEquals(1, splitter.invalidPackets);
        assertTrue(log.get(0).startsWith("VOICE_PACKET_INVALID bytes=80 toc=0b"));
    }
}
