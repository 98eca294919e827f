/*
 * Reports the outcome of band commands whose completion is only logged or followed up, never
 * retried. The classId picks the reaction: 0 writes a status on failure, 1 logs a rejection and
 * then pushes DND state, and any other id logs a clock-sync failure. The service field must be set
 * before the callback fires.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.util.Log;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.util.function.BiConsumer;

public final class CommandCallback implements BiConsumer<Object, Throwable> {
    // Selects which completion handler this instance runs.
    public final byte classId;
    public BandLiveService service;

    public CommandCallback(byte classId) { this.classId = classId; }


    @Override
    public void accept(Object ignored, Throwable error) {
        switch (classId) {
            case 0 -> {
                if (error != null) {
                    service.writeStatus("BATTERY_REFRESH_FAILED");
                }
            }
            case 1 -> {
                if (error != null) {
                    Log.i("OplusBandBridge", "DND_SYNC_REJECTED subtype=15");
                }
                // Runs on success and on failure alike, so every completion of this command is
                // followed by a DND push.
                service.pushDndState(false);
            }
            default -> {
                if (error != null) {
                    MacIds.line(service, "CLOCK_SYNC failed " + error.getClass().getSimpleName());
                }
            }
        }
    }
}
