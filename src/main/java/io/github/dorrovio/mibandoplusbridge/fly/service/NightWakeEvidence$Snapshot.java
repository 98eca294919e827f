package io.github.dorrovio.mibandoplusbridge.fly.service;

/** The current sleep episode: when it began (0 for none) and whether a wake was seen in it. */
public final class NightWakeEvidence$Snapshot {
    public final long episodeStartedAtMs;
    public final boolean wakeSeen;

    public NightWakeEvidence$Snapshot(long episodeStartedAtMs, boolean wakeSeen) {
        this.episodeStartedAtMs = episodeStartedAtMs;
        this.wakeSeen = wakeSeen;
    }
}
