package io.github.dorrovio.mibandoplusbridge.fly.notify;

/**
 * The band's DND-sync switch as the service last learned it, and whether the current session's
 * query for it was asked and answered.
 */
public final class BandDndSync {
    /** The band mirrors DND while on; it is on until the band says otherwise. */
    public boolean on = true;
    public boolean asked;
    public boolean answered;

    /**
     * Records the band's answer (null when it stayed quiet, which keeps the last value). Returns
     * true when this answers the pending query with sync on, so the phone's state is mirrored once.
     */
    public synchronized boolean answered(Boolean bandOn) {
        boolean pending = asked && !answered;
        answered = true;
        if (bandOn != null) on = bandOn;
        return pending && on;
    }
}
