/*
 * Validated frame value with a type from 0 to 3, an unsigned byte sequence and a payload buffer of
 * the given length. The six-argument constructor also copies the payload from a source array.
 */
package io.github.dorrovio.mibandoplusbridge.fly.protocol;

public final class SppV2Codec$Frame {
    public final int type;
    public final int sequence;
    public final boolean frx;
    public final byte[] payload;

    public SppV2Codec$Frame(int data, int sequence, int offset, int length, boolean action, byte[] onReceive) {
        // Validation runs before the copy, so a bad header never reads the source array.
        this(data, sequence, length, action);
        System.arraycopy(onReceive, offset, payload, 0, length);
    }

    public SppV2Codec$Frame(int type, int sequence, int length, boolean frx) {
        if (type < 0 || type > 3) {
            throw new IllegalArgumentException("Unsupported SPP V2 packet type");
        }
        if (sequence < 0 || sequence > 0xff) {
            throw new IllegalArgumentException("Sequence must be an unsigned byte");
        }
        // Lengths above 65535 are refused, and types 0 and 1 must have an empty payload; type 1
        // with length 3, for example, throws.
        if (length > 65535
            || (type == 1 || type == 0)
            && length != 0) {
            throw new IllegalArgumentException("Invalid SPP V2 payload length");
        }
        this.type = type;
        this.sequence = sequence;
        this.frx = frx;
        this.payload = new byte[length];
    }
}
