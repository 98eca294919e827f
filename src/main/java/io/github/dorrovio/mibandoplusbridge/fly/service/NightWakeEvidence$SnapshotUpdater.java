/*
 * Returns a new snapshot on each call rather than editing the argument. A null old snapshot throws
 * NullPointerException.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.util.function.UnaryOperator;

/// 保留旧快照的 episodeStartedAtMs，并把第二个标记设为 true。
public final class NightWakeEvidence$SnapshotUpdater implements UnaryOperator<NightWakeEvidence$Snapshot> {

    @Override
    public final NightWakeEvidence$Snapshot apply(NightWakeEvidence$Snapshot old) {
        return new NightWakeEvidence$Snapshot(old.episodeStartedAtMs, true);
    }
}
