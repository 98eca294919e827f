/*
 * Carries one deferred boolean action for BandLiveService, chosen by the kind code. The actions
 * are: showing the pending connection notice, toggling the workout GPS relay together with the
 * location foreground state, or pushing the band's do-not-disturb state onto the phone. DND goes
 * either through the notification policy with a host broadcast fallback, or through root shell
 * commands. The caller sets owner and flag before the runnable is posted, and each case copies
 * both into locals before doing any work.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.app.NotificationManager;
import android.content.Intent;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyFlow;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneDnd;

/**
 * Runs one of the service's boolean-argument tasks, selected by {@code kind}.
 */
public final class BandLiveRunnable implements Runnable {
    public final byte kind;
    public BandLiveService owner;
    /** Location foreground state, or the requested DND state. */
    public boolean flag;

    public BandLiveRunnable(byte kind) {
        this.kind = kind;
    }

    @Override public void run() {
        switch (kind) {
            // Shows the pending notice if the foreground state is still the requested one.
            case 0 -> {
                BandLiveService service = owner; boolean active = flag;
                // Both checks drop a stale post: if the service is stopping or the foreground
                // state changed after this runnable was queued, no notice is shown and the pending
                // text stays in place for a later run.
                if (!service.stopRequested
                        && service.locationForeground == active) {
                    NotifyFlow notice = service.noticeState;
                    String text;
                    // The pending notice text is taken only once.
                    synchronized (notice) {
                        text = (String) notice.block;
                        notice.block = null;
                    }
                    // An absent or whitespace-only pending text falls back to the fixed connected
                    // message.
                    service.show(text == null || text.isBlank()
                        ? "手环已连接"
                        : text);
                }
            }
            // Switches the GPS relay, then the location foreground state.
            case 1 -> {
                BandLiveService service = owner; boolean active = flag;
                WorkoutLocationRelay relay = service.workoutLocationRelay;
                if (relay != null) {
                    synchronized (relay) {
                        // Work happens only on a real change, so repeating the same flag neither
                        // logs nor re-requests the relay's foreground state.
                        if (relay.enabled != active) {
                            relay.enabled = active;
                            MacIds.line(
                                relay.context,
                                active
                                    ? "GPS_RELAY_ENABLED"
                                    : "GPS_RELAY_DISABLED");
                            if (!active) {
                                // Disabling also stops any stream and resets the relay's workout
                                // fields to state 1, no workout started, and reply quality -1.
                                relay.stopStreaming("disabled");
                                relay.state = 1;
                                relay.workoutStarted = false;
                                relay.lastReplyQuality = -1;
                            }
                            relay.requestForeground(
                                active,
                                false);
                        }
                    }
                }
                // Runs even when there is no relay or the relay already matched, so the service's
                // own foreground state always follows flag.
                service.setLocationForeground(active);
            }
            // Applies the band's DND state on the phone.
            case 2 -> {
                BandLiveService service = owner; boolean on = flag;
                int current = PhoneDnd.currentFilter(service);
                // A stored value of 0 counts as never sent. Otherwise, with the last send 2.5 s
                // ago (2_500_000_000 ns), the difference is below 3_000_000_000 and the request is
                // dropped.
                long lastSent = service.lastDndSentNanos;
                long now = System.nanoTime();
                // Skip when the filter is unknown, already matches, or DND was sent within 3 s.
                if (current == NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                        || on == PhoneDnd.blocksNotifications(current)
                        || (lastSent != 0
                            && (now - lastSent)
                                < 3_000_000_000L)) {
                    return;
                }
                PhoneDnd.Attempt attempt = PhoneDnd.apply(service, on);
                MacIds.line(
                    service,
                    "DND_FROM_BAND on="
                        + on
                        + " applied="
                        + attempt.applied
                        + " policy="
                        + attempt.policy
                        + " via="
                        + attempt.via);
                // When the phone could not apply the policy itself, the request goes to the host
                // package as an ordered broadcast, and HostDndResultReceiver gets the outcome on
                // the main handler.
                if (!attempt.applied) {
                    service.sendOrderedBroadcast(
                        new Intent(
                                "io.github.dorrovio.mibandoplusbridge.fly.action.SET_DND")
                            .setPackage(
                                "com.heytap.health")
                            .putExtra("on", on),
                        null,
                        new HostDndResultReceiver(service, on),
                        service.main,
                        0,
                        null,
                        null);
                }
            }
            // Applies the band's DND state through a root shell.
            default -> {
                BandLiveService service = owner; boolean on = flag;
                try {
                    // The access grant is tried first and its failure ignored, so set_dnd still
                    // runs when the grant command fails.
                    OwnershipController.execute(
                        "cmd notification allow_dnd io.github.dorrovio.mibandoplusbridge.fly",
                        8,
                        4096);
                } catch (OwnershipController.Failure ignored) {
                }
                boolean wrote = true;
                try {
                    OwnershipController.execute(
                        "cmd notification set_dnd "
                            + (on ? "priority" : "off"),
                        8,
                        4096);
                } catch (OwnershipController.Failure ignored) {
                    // Only a failed set_dnd command marks the write as failed.
                    wrote = false;
                }
                // applied is read back from the phone's current filter after the write, and is
                // false whenever the write failed.
                MacIds.line(
                    service,
                    "DND_FROM_BAND_ROOT on=" + on + " wrote=" + wrote + " applied="
                        + (wrote && PhoneDnd.blocksNotifications(
                            PhoneDnd.currentFilter(service))
                            == on));
            }
        }
    }
}
