/*
 * Handles completion of the relay's outgoing sends. tx=true marks health packets from emit and
 * tx=false marks workout-open replies from sendReply. Success is ignored, and a failure is
 * reported with the short code from WorkoutLocationRelay.code.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.util.function.BiConsumer;

final class RelayCompletionCallback implements BiConsumer<Void, Throwable> {
    private final boolean tx;
    private final WorkoutLocationRelay relay;

    public RelayCompletionCallback(WorkoutLocationRelay relay, boolean tx) {
        this.relay = relay;
        this.tx = tx;
    }

    @Override
    public void accept(Void ignored, Throwable error) {
        if (tx) {
            if (error != null) {
                MacIds.line(relay.context, "GPS_RELAY_TX_FAIL " + WorkoutLocationRelay.code(error));
            }
        } else if (error != null) {
            MacIds.line(relay.context, "GPS_RELAY_REPLY_FAIL " + WorkoutLocationRelay.code(error));
        }
    }
}
