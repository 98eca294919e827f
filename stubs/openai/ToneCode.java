package openai;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for speech: the test's "voice" is a tone code that the stand-in band speaks and the
 * stand-in transcription API hears. A 3200 Hz marker, then each UTF-8 byte as two 40 ms tones (high
 * nibble, low nibble) of 600 + 150 * nibble Hz. Opus through concentus: 16 kHz mono, 20 ms frames,
 * CBR 32 kbit/s (80-byte packets, as the band sends).
 */
public final class ToneCode {
    public static final int RATE = 16_000;
    public static final int FRAME = RATE / 50;
    public static final int SLOT = RATE / 25;
    public static final int MARKER_HZ = 3200;

    private ToneCode() {
    }

    /** The Opus packets of the spoken text, followed by silenceMs of silence. */
    public static List<byte[]> speak(String text, int silenceMs) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        short[] pcm = new short[SLOT * 3 + bytes.length * 2 * SLOT + RATE * silenceMs / 1000 + FRAME];
        tone(pcm, 0, SLOT * 3, MARKER_HZ);
        for (int i = 0; i < bytes.length; i++) {
            tone(pcm, SLOT * 3 + i * 2 * SLOT, SLOT, 600 + 150 * (bytes[i] >> 4 & 15));
            tone(pcm, SLOT * 3 + (i * 2 + 1) * SLOT, SLOT, 600 + 150 * (bytes[i] & 15));
        }
        try {
            OpusEncoder encoder = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
            encoder.setBitrate(32_000);
            encoder.setUseVBR(false);
            List<byte[]> packets = new ArrayList<>();
            byte[] out = new byte[400];
            for (int at = 0; at + FRAME <= pcm.length; at += FRAME) {
                int length = encoder.encode(pcm, at, FRAME, out, 0, out.length);
                packets.add(Arrays.copyOf(out, length));
            }
            return packets;
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void tone(short[] pcm, int from, int length, int hz) {
        for (int i = 0; i < length; i++) {
            pcm[from + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE));
        }
    }

    /** Decodes Opus packets to 16 kHz PCM. */
    public static short[] decode(List<byte[]> packets) throws OpusException {
        OpusDecoder decoder = new OpusDecoder(RATE, 1);
        short[] frame = new short[RATE * 120 / 1000];
        List<short[]> frames = new ArrayList<>();
        int total = 0;
        for (byte[] packet : packets) {
            int samples = decoder.decode(packet, 0, packet.length, frame, 0, frame.length, false);
            frames.add(Arrays.copyOf(frame, samples));
            total += samples;
        }
        short[] pcm = new short[total];
        int at = 0;
        for (short[] part : frames) {
            System.arraycopy(part, 0, pcm, at, part.length);
            at += part.length;
        }
        return pcm;
    }

    /** What the tone code in the PCM says; "" without a marker. */
    public static String hear(short[] pcm) {
        int window = FRAME / 2;
        int end = -1;
        for (int at = 0; at + window <= pcm.length; at += 16) {
            if (strongest(pcm, at, window) == MARKER_HZ) {
                end = at + window;
            } else if (end >= 0) {
                break;
            }
        }
        if (end < 0) {
            return "";
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int at = end; at + 2 * SLOT <= pcm.length; at += 2 * SLOT) {
            int high = strongest(pcm, at + SLOT / 4, SLOT / 2);
            int low = strongest(pcm, at + SLOT + SLOT / 4, SLOT / 2);
            if (high < 0 || low < 0 || high == MARKER_HZ || low == MARKER_HZ) {
                break;
            }
            text.write((high - 600) / 150 << 4 | (low - 600) / 150);
        }
        return text.toString(StandardCharsets.UTF_8);
    }

    /** The code frequency with the most energy in the window, or -1 when the window is quiet. */
    private static int strongest(short[] pcm, int from, int length) {
        double energy = 0;
        for (int i = 0; i < length; i++) {
            energy += (double) pcm[from + i] * pcm[from + i];
        }
        if (energy / length < 1_000_000) {
            return -1;
        }
        int best = -1;
        double bestPower = 0;
        for (int n = 0; n <= 16; n++) {
            int hz = n == 16 ? MARKER_HZ : 600 + 150 * n;
            double coefficient = 2 * Math.cos(2 * Math.PI * hz / RATE);
            double previous = 0;
            double before = 0;
            for (int i = 0; i < length; i++) {
                double next = pcm[from + i] + coefficient * previous - before;
                before = previous;
                previous = next;
            }
            double power = previous * previous + before * before - coefficient * previous * before;
            if (power > bestPower) {
                bestPower = power;
                best = hz;
            }
        }
        return best;
    }
}
