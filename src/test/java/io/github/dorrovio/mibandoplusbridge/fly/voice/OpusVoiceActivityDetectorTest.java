/*
 * Feeds the controller's OpusVoiceActivityDetector through a decoder whose output depends only on
 * each packet's first byte, and walks it through speech start, speech end, repeated decode
 * failures and reset.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpusVoiceActivityDetectorTest {
    /** 20 ms frames: packet 1 loud, 0 silent, 2 undecodable. */
    static final class Frames extends OpusDecoder {
        Frames() throws OpusException {
            super(48_000, 1);
        }

        /**
         * Only in[0] matters: 2 throws, 1 fills 960 samples with 1000, and anything else fills 960
         * zeros; 960 samples at 48 kHz is one 20 ms frame.
         */
        @Override
        public int decode(byte[] in, int offset, int length, short[] pcm, int pcmOffset, int frameSize, boolean fec)
                throws OpusException {
            if (in[0] == 2) throw new OpusException("corrupt", -4);
            Arrays.fill(pcm, 0, 960, (short) (in[0] == 1 ? 1000 : 0));
            return 960;
        }
    }

    @Test
    public void speechStartsAt180VoicedMsEndsAt1800SilentMsDecodingStopsAfter100FailuresResetClears() throws Exception {
        VoiceAssistantController controller = new VoiceAssistantController(RuntimeEnvironment.getApplication(),
                null, null, null, null, null);
        OpusVoiceActivityDetector detector = controller.voiceActivity;
        Frames frames = new Frames();
        byte[] loud = {1};
        byte[] quiet = {0};
        try {
            // Eight loud frames, 160 ms, leave state.mLayoutFromEnd false; the ninth frame reaches
            // 180 ms and sets both that flag and the controller's speechSeen.
            for (int i = 0; i < 8; i++) detector.feed(frames, loud);
            assertFalse(detector.state.mLayoutFromEnd);
            detector.feed(frames, loud);
            assertTrue(detector.state.mLayoutFromEnd);
            assertTrue(controller.speechSeen);

            // 89 quiet frames make 1780 ms, not yet the end; the ninetieth frame makes 1800 ms and
            // sets state.mValid.
            for (int i = 0; i < 89; i++) detector.feed(frames, quiet);
            assertFalse(detector.state.mValid);
            detector.feed(frames, quiet);
            assertTrue(detector.state.mValid);

            // feed returns true for each of the first 99 failed decodes and false on the
            // hundredth.
            for (int i = 0; i < 99; i++) assertTrue(detector.feed(frames, new byte[] {2}));
            assertFalse(detector.feed(frames, new byte[] {2}));

            detector.reset();
            assertFalse(detector.state.mLayoutFromEnd || detector.state.mValid);
        } finally {
            controller.close();
        }
    }
}
