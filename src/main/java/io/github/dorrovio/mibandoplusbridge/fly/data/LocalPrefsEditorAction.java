package io.github.dorrovio.mibandoplusbridge.fly.data;

import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.LiveHistorySync;
import io.github.dorrovio.mibandoplusbridge.fly.service.WorkoutLocationRelay;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WorkoutStatusWatch;

/**
 * Session-bound work of the live service, selected by kind: 1 the band's workout status (8/26) for
 * the GPS relay, 2 a history event that ends the current round; each is dropped once its session
 * epoch is no longer current.
 */
public final class LocalPrefsEditorAction implements Runnable {
    public final byte kind;
    public BandLiveService service;
    public long session;
    public XiaomiProto$WorkoutStatusWatch workoutStatus;
    public String event;

    public LocalPrefsEditorAction(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        BandLiveService service = this.service;
        if (session != service.sessionEpoch || service.stopRequested) return;
        switch (kind) {
            case 1 -> {
                WorkoutLocationRelay relay = service.workoutLocationRelay;
                if (relay == null) return;
                int status = workoutStatus.getStatus();
                synchronized (relay) {
                    MacIds.line(relay.context, "GPS_RELAY_WORKOUT status=" + status);
                    // 1 running, 2 paused: the workout goes on; any other status ends it.
                    if (status == 1 || status == 2) {
                        relay.workoutStarted = true;
                    } else if (relay.workoutStarted || relay.state != 1) {
                        relay.stopStreaming("workout-end");
                        relay.state = 1;
                        relay.workoutStarted = false;
                        relay.requestForeground(false, false);
                    }
                }
            }
            default -> {
                // The event is kept for the status screens, and a running round ends with it.
                LocalPrefs.Editor editor = LocalPrefs.open(service, "live-service").edit();
                editor.put(event, "lastHistoryEvent");
                editor.putLong("lastHistoryEventAtMs", System.currentTimeMillis());
                editor.commit();
                LiveHistorySync sync = service.historySync;
                if (sync != null && sync.busy) sync.fail(event);
            }
        }
    }
}
