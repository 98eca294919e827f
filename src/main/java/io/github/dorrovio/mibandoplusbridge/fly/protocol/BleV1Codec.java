package io.github.dorrovio.mibandoplusbridge.fly.protocol;

/** Frame and payload builders for the band's commands; each issue adds the members its callers use. */
public final class BleV1Codec {
    private BleV1Codec() {
    }

    /** One SPP V2 DATA frame: channel (1 proto, 2 mass, 5 activity), opcode (1 plain, 2 encrypted), payload. */
    public static byte[] dataFrame(int seq, byte[] payload, int channel, int opcode) {
        byte[] data = new byte[payload.length + 2];
        data[0] = (byte) channel;
        data[1] = (byte) opcode;
        System.arraycopy(payload, 0, data, 2, payload.length);
        return SppV2Codec.encode(3, seq, false, data);
    }
}
