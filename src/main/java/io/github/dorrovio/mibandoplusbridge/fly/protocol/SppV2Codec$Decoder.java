package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.util.Arrays;

public final class SppV2Codec$Decoder {
    /**
     * A char gives an unsigned 16-bit limit, 0 to 65535.
     */
    public char maxPayloadLength;
    public byte[] pending;
    public int used;
    public int expected;
    public boolean failed;

    // Wipes the buffered bytes and marks the decoder as failed.
    public final IllegalArgumentException reject(String message) {
        // Only the filled prefix [0, used) is zeroed. The exception is returned rather than
        // thrown, so the caller must throw it.
        Arrays.fill(pending, 0, used, (byte) 0);
        failed = true;
        return new IllegalArgumentException(message);
    }
}
