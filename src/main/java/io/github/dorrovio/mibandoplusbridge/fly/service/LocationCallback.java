/*
 * Receives platform location callbacks for WorkoutLocationRelay and moves each new fix onto the
 * relay's coordinator executor, so that fix filtering runs there and not on the looper thread that
 * delivers it. Provider enable and disable events are only reported through MacIds.line.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.util.concurrent.RejectedExecutionException;

final class LocationCallback implements LocationListener {
    private final WorkoutLocationRelay relay;

    LocationCallback(WorkoutLocationRelay relay) {
        this.relay = relay;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Live updates get the same FREE_MS age window as cached seeds, and seed=false keeps the
        // jump and accuracy checks. If the coordinator refuses the task, the fix is dropped
        // without a log.
        try {
            relay.coordinator.execute(() -> relay.acceptFix(location,
                    WorkoutLocationRelay.FREE_MS, false));
        } catch (RejectedExecutionException ignored) {
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        MacIds.line(relay.context, "GPS_RELAY_PROVIDER enabled=" + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        MacIds.line(relay.context, "GPS_RELAY_PROVIDER disabled=" + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
