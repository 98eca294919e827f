/*
 * Holds work tied to one band session. Each instance carries the sessionEpoch value it was created
 * for and compares it with the service's current value, so work queued for a replaced session does
 * nothing. Cases 1 and 3 do the same thing. Default, which EpochFailureHandler schedules as id 4,
 * counts sleep-state query misses. Both service and epoch must be set before run.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.util.Log;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

// Session-bound work: each task only acts if the session epoch it was scheduled for is still current.
public final class SessionRunnable implements Runnable {
    public BandLiveService service;
    public long epoch;
    // Selects which task this instance runs.
    public final byte classId;

    public SessionRunnable(byte classId) {
        this.classId = classId;
    }


    @Override
    public void run() {
        switch (classId) {
            case 0 -> {
                // Runs only if the session is current and its command channel is gone. It then
                // closes history sync and resets all manual-sync bookkeeping; nothing is reset
                // when no history sync exists.
                if (epoch == service.sessionEpoch && service.commands == null) {
                    LiveHistorySync historySync = service.historySync;
                    if (historySync != null) {
                        historySync.close();
                        service.historySync = null;
                        service.manualSyncRequested.set(false);
                        service.manualSyncRequestedAtMs = 0L;
                        service.manualSyncRequestId = "";
                        service.activeManualSyncRequestId = "";
                        service.clearTransientCollectionStatus();
                    }
                }
            }
            case 1 -> {
                if (epoch == service.sessionEpoch) {
                    service.stopRealtimeStats();
                }
            }
            case 2 -> {
                if (epoch == service.sessionEpoch) {
                    LiveHistorySync historySync = service.historySync;
                    if (historySync != null) {
                        historySync.progress();
                    }
                }
            }
            case 3 -> {
                if (epoch == service.sessionEpoch) {
                    service.stopRealtimeStats();
                }
            }
            default -> {
                if (epoch == service.sessionEpoch && !service.stopRequested) {
                    MacIds.line(service, "SLEEP_STATE query missed");
                    Log.i("OplusBandBridge", "SLEEP_STATE_QUERY_FAILED");
                    // Two misses in a row mark the sleep-state query as unsupported.
                    if (++service.sleepStateMisses >= 2 && !service.sleepStateUnsupported) {
                        // Also stops waiting for the initial sleep state, clears its deadline, and
                        // persists the flag.
                        service.sleepStateUnsupported = true;
                        service.waitingForInitialSleepState = false;
                        service.historyStateDeadlineAt = 0L;
                        service.persistSleepStateUnsupported(true);
                        MacIds.line(service, "SLEEP_STATE unsupported, switching to quiet heuristic");
                    }
                }
            }
        }
    }
}
