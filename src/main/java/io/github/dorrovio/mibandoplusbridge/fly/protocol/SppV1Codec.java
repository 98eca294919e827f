package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SPP V1 framing: {@code BA DC FE}, channel, flags (0x80; 0x40 asks for an answer), u16 LE payload
 * length + 3, opcode, serial, type (0 plain, 1 encrypted, 2 auth), payload, {@code EF}. Channels: 0
 * version, 1/2 proto, 3 activity, 5 mass.
 */
public final class SppV1Codec {
    private SppV1Codec() {
    }

    public static byte[] encode(int channel, int flags, int opcode, int serial, int type, byte[] payload) {
        int size = payload.length + 3;
        if (size > 0xffff) {
            throw new IllegalArgumentException("Invalid SPP V1 payload length");
        }
        byte[] out = new byte[8 + size];
        out[0] = (byte) 0xBA;
        out[1] = (byte) 0xDC;
        out[2] = (byte) 0xFE;
        out[3] = (byte) channel;
        out[4] = (byte) flags;
        out[5] = (byte) size;
        out[6] = (byte) (size >> 8);
        out[7] = (byte) opcode;
        out[8] = (byte) serial;
        out[9] = (byte) type;
        System.arraycopy(payload, 0, out, 10, payload.length);
        out[out.length - 1] = (byte) 0xEF;
        return out;
    }

    /**
     * Adds bytes to the decoder and returns the frames they complete, each as channel, flags, bytes
     * and, in {@code opcode}, the frame's type byte. A bad frame throws; the decoder then stays failed.
     */
    public static List<SppV2Codec$Data> feed(SppV1Codec$Decoder decoder, byte[] data, int offset, int length) {
        if (decoder.failed) {
            throw new IllegalStateException("SPP V1 decoder failed");
        }
        decoder.pending = SppV2Codec.append(decoder.pending, decoder.used, data, offset, length);
        decoder.used += length;
        byte[] p = decoder.pending;
        ArrayList<SppV2Codec$Data> frames = new ArrayList<>();
        int start = 0;
        while (decoder.used - start >= 7) {
            int size = SppV2Codec.u16(p, start + 5);
            if ((p[start] & 0xff) != 0xBA || (p[start + 1] & 0xff) != 0xDC || (p[start + 2] & 0xff) != 0xFE
                    || size < 3) {
                throw reject(decoder, "Bad SPP V1 header");
            }
            decoder.expected = 8 + size;
            if (decoder.used - start < decoder.expected) {
                break;
            }
            if ((p[start + decoder.expected - 1] & 0xff) != 0xEF) {
                throw reject(decoder, "Bad SPP V1 end");
            }
            SppV2Codec$Data frame = new SppV2Codec$Data();
            frame.channel = p[start + 3] & 0xff;
            frame.flags = p[start + 4] & 0xff;
            frame.opcode = p[start + 9] & 0xff;
            frame.payload = Arrays.copyOfRange(p, start + 10, start + 7 + size);
            frames.add(frame);
            start += decoder.expected;
            decoder.expected = 0;
        }
        System.arraycopy(p, start, p, 0, decoder.used - start);
        decoder.used -= start;
        return frames;
    }

    private static IllegalArgumentException reject(SppV1Codec$Decoder decoder, String message) {
        Arrays.fill(decoder.pending, 0, decoder.used, (byte) 0);
        decoder.failed = true;
        return new IllegalArgumentException(message);
    }
}
