package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Wake evidence of the night: block holds the current {@link NightWakeEvidence$Snapshot}, replaced
 * whole (a new episode) or through NightWakeEvidence$SnapshotUpdater (a wake seen).
 */
public final class NightWakeEvidence {
    public final Object block = new AtomicReference<>(new NightWakeEvidence$Snapshot(0L, false));
}
