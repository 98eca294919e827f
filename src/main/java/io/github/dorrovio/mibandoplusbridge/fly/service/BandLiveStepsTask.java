/*
 * Records a live step count and heart rate, with all fields set before run. Readings from a
 * superseded session, or with steps outside 0 to 200,000, are dropped. Otherwise it updates
 * quietStepsValue, writes daily steps to the repository, and stops realtime stats once steps are
 * positive.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;

final class BandLiveStepsTask implements Runnable {
    long epoch;
    int steps;
    int heartRate;
    BandStateRepository repository;
    BandLiveService service;

    @Override
    public void run() {
        BandLiveService s = service;
        long epoch = this.epoch;
        int steps = this.steps;
        BandStateRepository repository = this.repository;
        // Ignore ticks from an older session and implausible step counts.
        if (epoch != s.sessionEpoch || steps < 0 || steps > 200_000) return;
        // The quiet heuristic's latest sample (BandLiveService.sampleQuiet).
        s.quietStepsValue = steps;
        try {
            // A RuntimeException from the write is swallowed so that the stopRealtimeStats step
            // still runs.
            repository.recordDailySteps(steps, heartRate, System.currentTimeMillis(), true);
        } catch (RuntimeException ignored) {
        }
        // A count of zero leaves realtime stats running.
        if (steps > 0) s.stopRealtimeStats();
    }
}
