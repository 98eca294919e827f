package io.github.dorrovio.mibandoplusbridge.fly.protocol;

/** Frame and payload builders for the band's commands; each issue adds the members its callers use. */
public final class BleV1Codec {
    /**
     * The band's weather condition code for an OHealth weather code: 0-33 are the same list, fogs (49, 57, 58)
     * are 32, hazes (53-56) 18, rain (301) 7, snow (302) 33; any other code is 99 (unknown).
     */
    public static int fromOHealth(int code) {
        if (code >= 0 && code <= 33) return code;
        switch (code) {
            case 49: case 57: case 58: return 32;
            case 53: case 54: case 55: case 56: return 18;
            case 301: return 7;
            case 302: return 33;
            default: return 99;
        }
    }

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
