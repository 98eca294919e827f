package io.github.dorrovio.mibandoplusbridge.fly.service;

/** Rules the live service's helpers share. */
public final class BandLiveSupport {
    private BandLiveSupport() {
    }

    /**
     * Whether the GPS relay may send a location packet: only while the band has a workout open
     * (relay states 2 and 3). The count, the last send time and the 15 s quiet flag don't change
     * that.
     */
    public static boolean canSend(int state, long txCount, long lastTxAtMs, boolean quiet) {
        return state == 2 || state == 3;
    }
}
