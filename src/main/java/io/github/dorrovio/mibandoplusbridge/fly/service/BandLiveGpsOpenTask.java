/*
 * Answers a band request to open GPS relaying for a workout, using service, epoch and sport set
 * before run. It returns early if the session epoch has moved on or no relay exists. Otherwise all
 * of its work happens while holding the relay's monitor, so state changes and replies are
 * serialized with other holders of that lock. A nonzero permission code is sent back as the reply;
 * otherwise the relay is marked open, updates and the emitter start, and the reply reports pairing
 * and fix readiness.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.os.SystemClock;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

final class BandLiveGpsOpenTask implements Runnable {
    BandLiveService service;
    long epoch;
    int sport;

    @Override
    public void run() {
        BandLiveService s = service;
        long epoch = this.epoch;
        int sport = this.sport;
        WorkoutLocationRelay relay = s.workoutLocationRelay;
        // An epoch mismatch means the task was queued for an earlier session.
        if (epoch != s.sessionEpoch || relay == null) return;
        synchronized (relay) {
            if (!relay.enabled) {
                MacIds.line(relay.context, "GPS_RELAY_OPEN sport=" + sport + " ignored=disabled");
                return;
            }
            int permission = relay.permissionCode();
            MacIds.line(relay.context, "GPS_RELAY_OPEN sport=" + sport + " permission=" + permission);
            if (permission != 0) {
                relay.sendReply(permission, 0x0A);
                return;
            }
            // States 2 and 3 both count as open; only a move into state 2 logs GPS_RELAY_START, so
            // repeated opens log once.
            boolean alreadyOpen = relay.state == 2
                    || relay.state == 3;
            if (!alreadyOpen) relay.state = 2;
            relay.lastOpenAtMs = SystemClock.elapsedRealtime();
            // Promote to the foreground before requesting location updates.
            relay.requestForeground(true, true);
            relay.startUpdates();
            relay.startEmitter();
            boolean paired = relay.workoutStarted;
            // A fix 10,000 ms old gives 0x0A, while one 20,000 ms old or no fix gives 2.
            boolean ready = relay.lastFix != null
                    && SystemClock.elapsedRealtime() - relay.lastFixAtMs <= 15_000;
            relay.sendReply(paired ? 1 : 0, ready ? 0x0A : 2);
            if (!alreadyOpen) MacIds.line(relay.context, "GPS_RELAY_START reason=open sport=" + sport);
        }
    }
}
