/*
 * Tests two uses of AivsStreamParser: reading a wrapped envelope into instructions, and, when
 * built with a context, keeping a capped conversation history that is read newest first.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AivsStreamParserTest {
    @Test
    public void theReaderReturnsTheInstructionsOfTheEnvelopeOrMarksItMalformed() {
        // Instructions are built field by field, with field 1 as the type, 13 as the session and 4
        // as each audio chunk; the first instruction also sets field 5, which the parser reports
        // as ttsEnabled.
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        VoiceText.fieldVarint(start, 1, 1);
        VoiceText.fieldVarint(start, 5, 1);
        VoiceText.fieldVarint(start, 13, 7);
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        VoiceText.fieldVarint(audio, 1, 5);
        VoiceText.fieldBytes(4, audio, new byte[80]);
        VoiceText.fieldBytes(4, audio, new byte[] {1, 2});
        VoiceText.fieldVarint(audio, 13, 7);

        AivsStreamParser parser = new AivsStreamParser();
        // Both instructions share one wrapper, so a single read returns them in order, and the
        // second keeps its two chunks, 80 bytes then {1, 2}.
        List<AivsStreamParser.Instruction> read = parser.read(
                VoiceText.wrapper(List.of(start.toByteArray(), audio.toByteArray())));
        assertEquals(2, read.size());
        assertEquals(1, read.get(0).type);
        assertTrue(read.get(0).ttsEnabled);
        assertEquals(7, read.get(1).session);
        assertEquals(2, read.get(1).audio.size());
        assertArrayEquals(new byte[] {1, 2}, read.get(1).audio.get(1));
        assertNull(parser.malformed);

        // a cut payload
        assertNull(parser.read(new byte[] {(byte) 0x82, 0x01, 0x05, 0x0a}));
        // A failed read returns null instead of a partial list and sets malformed, which the good
        // read above left null.
        assertNotNull(parser.malformed);
    }

    @Test
    public void historyKeepsTheNewest200NewestFirst() {
        // 201 entries, with times 1000 to 1200 and kinds cycling through the four Kind values; the
        // oldest, q0, is dropped, so index 199 holds q1, whose kind is values()[1], WATCH.
        AivsStreamParser history = new AivsStreamParser(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 201; i++) {
            history.append(new VoiceConversationHistory.Entry(1_000L + i, "q" + i, "a" + i,
                    VoiceConversationHistory$Kind.values()[i % 4]));
        }
        List<VoiceConversationHistory.Entry> entries = history.read();
        assertEquals(200, entries.size());
        assertEquals("q200", entries.get(0).user);
        assertEquals("q1", entries.get(199).user);
        assertEquals(VoiceConversationHistory$Kind.WATCH, entries.get(199).kind);
    }
}
