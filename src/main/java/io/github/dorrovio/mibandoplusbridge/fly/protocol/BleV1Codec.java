package io.github.dorrovio.mibandoplusbridge.fly.protocol;

/** Frame and payload builders for the band's commands; each issue adds the members its callers use. */
public final class BleV1Codec {
    private BleV1Codec() {
    }
}
