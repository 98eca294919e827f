package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * SPP V2 framing: {@code A5 A5}, flags&lt;&lt;4|type (1 ack, 2 session config, 3 data), seq, u16 LE
 * payload length, u16 LE CRC-16/ARC of the payload, payload. A DATA payload is channel, opcode, bytes.
 */
public final class SppV2Codec {
    private SppV2Codec() {
    }

    public static byte[] encode(int type, int seq, boolean frx, byte[] payload) {
        // The frame's constructor checks type, sequence and length before anything is written.
        new SppV2Codec$Frame(type, seq, payload.length, frx);
        byte[] out = new byte[8 + payload.length];
        out[0] = (byte) 0xA5;
        out[1] = (byte) 0xA5;
        out[2] = (byte) ((frx ? 1 : 0) << 4 | type);
        out[3] = (byte) seq;
        out[4] = (byte) payload.length;
        out[5] = (byte) (payload.length >> 8);
        int crc = crc16(payload, 0, payload.length);
        out[6] = (byte) crc;
        out[7] = (byte) (crc >> 8);
        System.arraycopy(payload, 0, out, 8, payload.length);
        return out;
    }

    /**
     * Adds bytes to the decoder and returns the frames they complete. A bad magic, length or CRC
     * throws what {@code reject} returns; the decoder then stays failed.
     */
    public static List<SppV2Codec$Frame> feed(SppV2Codec$Decoder decoder, byte[] data, int offset, int length) {
        if (decoder.failed) {
            throw new IllegalStateException("SPP V2 decoder failed");
        }
        decoder.pending = SppV2Codec.append(decoder.pending, decoder.used, data, offset, length);
        decoder.used += length;
        byte[] p = decoder.pending;
        ArrayList<SppV2Codec$Frame> frames = new ArrayList<>();
        int start = 0;
        while (decoder.used - start >= 8) {
            if ((p[start] & 0xff) != 0xA5 || (p[start + 1] & 0xff) != 0xA5) {
                throw decoder.reject("Bad SPP V2 magic");
            }
            int size = u16(p, start + 4);
            if (size > decoder.maxPayloadLength) {
                throw decoder.reject("SPP V2 payload over " + (int) decoder.maxPayloadLength);
            }
            decoder.expected = 8 + size;
            if (decoder.used - start < decoder.expected) {
                break;
            }
            if (crc16(p, start + 8, size) != u16(p, start + 6)) {
                throw decoder.reject("SPP V2 CRC mismatch");
            }
            try {
                frames.add(new SppV2Codec$Frame(p[start + 2] & 0x0f, p[start + 3] & 0xff, start + 8, size,
                        (p[start + 2] >> 4 & 1) != 0, p));
            } catch (IllegalArgumentException bad) {
                throw decoder.reject(bad.getMessage());
            }
            start += decoder.expected;
            decoder.expected = 0;
        }
        System.arraycopy(p, start, p, 0, decoder.used - start);
        decoder.used -= start;
        return frames;
    }

    /** Adds bytes after the first used ones of a decoder's buffer, growing it when they don't fit. */
    static byte[] append(byte[] pending, int used, byte[] data, int offset, int length) {
        if (pending == null || pending.length < used + length) {
            byte[] grown = new byte[Math.max(1024, 2 * (used + length))];
            if (pending != null) {
                System.arraycopy(pending, 0, grown, 0, used);
            }
            pending = grown;
        }
        System.arraycopy(data, offset, pending, used, length);
        return pending;
    }

    /** The channel, opcode and bytes of a DATA frame. */
    public static SppV2Codec$Data data(SppV2Codec$Frame frame) {
        if (frame.payload.length < 2) {
            throw new IllegalArgumentException("Short SPP V2 data");
        }
        SppV2Codec$Data data = new SppV2Codec$Data();
        data.channel = frame.payload[0] & 0xff;
        data.opcode = frame.payload[1] & 0xff;
        data.flags = frame.frx ? 1 : 0;
        data.payload = java.util.Arrays.copyOfRange(frame.payload, 2, frame.payload.length);
        return data;
    }

    /** The phone's session config: opcode 1, then TLVs (u8 key, u16 LE length, value). */
    public static byte[] sessionConfig() {
        return new byte[] {1,
                1, 3, 0, 1, 0, 0,
                2, 2, 0, 0x00, (byte) 0xFC,
                3, 2, 0, 0x20, 0x00,
                4, 2, 0, 0x10, 0x27};
    }

    /** The value under key 2 (max packet) of a session config answer (opcode 2), or -1. */
    public static int peerMaxPacket(byte[] config) {
        if (config.length == 0 || config[0] != 2) {
            return -1;
        }
        for (int i = 1; i + 3 <= config.length; ) {
            int key = config[i] & 0xff;
            int size = u16(config, i + 1);
            if (key == 2 && size >= 2 && i + 5 <= config.length) {
                return u16(config, i + 3);
            }
            i += 3 + size;
        }
        return -1;
    }

    /** CRC-16/ARC: reflected polynomial 0xA001, initial value 0. */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }
}
