/*
 * Relays phone location to a connected band during a workout. startUpdates registers the enabled
 * providers and seeds cached fixes. LocationCallback passes each update to acceptFix on the
 * coordinator, which filters it by accuracy, timestamp, order, implied speed and relative accuracy
 * before storing it as lastFix. startEmitter runs emit once a second on the same executor, and
 * emit sends the latest fresh fix as a health packet through the LiveCommandQueue. sendReply
 * answers the band's workout-open exchange, and stopStreaming and onSessionClosed reset the
 * per-stream state.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Health;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Health$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Rpk$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WorkoutOpenReply;

public final class WorkoutLocationRelay {
    /**
     * FIX_MS is both the requested update interval and the longest time after acceptance that emit
     * still sends a fix. FREE_MS is the allowed age, past or future, of a fix's timestamp.
     */
    static final long FIX_MS = 1000, FREE_MS = 30000;
    /**
     * acceptFix takes fixes only in STREAM or OPENING.
     */
    private static final int FREE = 1, STREAM = 2, OPENING = 3, REPLY_ON = 10;
    /**
     * A fix worse than 50 m is refused. Within 10 s of a live fix, a new one may be at most 5 m
     * less accurate, so a previous 8 m allows up to 13 m.
     */
    private static final float ACCURACY_SLACK = 5.0f, ACCURACY_HOLD = 50.0f;
    private static final double SPEED_HOLD = 20.0;
    public final Context context;
    public final LiveCommandQueue queue;
    public final ScheduledExecutorService coordinator;
    public final LocationManager locationManager;
    public final LocationCallback locationListener = new LocationCallback(this);
    public ScheduledFuture emitter;
    public Fix lastFix;
    /**
     * lastFixAtMs is the elapsedRealtime when lastFix was accepted, not the fix's own time.
     * lastFixElapsedNanos is the fix's own stamp, used for ordering.
     */
    public long lastFixAtMs, lastFixElapsedNanos, lastOpenAtMs, txCount, lastTxAtMs;
    public int state, lastReplyQuality;
    /**
     * The *Logged flags limit each diagnostic to once per stream, and lastFixSeeded marks a fix
     * taken from a cached location.
     */
    public boolean listening, workoutStarted, enabled, foregroundRequested, lastFixSeeded,
            noFixLogged, fixLogged, seedFixLogged, weakFixLogged;
    public BandLiveService.ForegroundCallback foregroundListener;

    public WorkoutLocationRelay(Context context, LiveCommandQueue queue,
            ScheduledExecutorService coordinator) {
        this.context = context;
        this.queue = queue;
        this.coordinator = coordinator;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        state = FREE;
        lastReplyQuality = -1;
    }

    /**
     * Stops streaming while state is not yet FREE, so the stop line is still logged.
     */
    public final synchronized void onSessionClosed() {
        stopStreaming("disconnected");
        state = FREE;
        workoutStarted = false;
        lastReplyQuality = -1;
        requestForeground(false, false);
    }

    /**
     * Keeps a message that is one uppercase token of 2 to 81 characters, such as "TIMEOUT". Any
     * other message falls back to the class name, such as "IllegalStateException".
     */
    public static String code(Throwable error) {
        String message = error.getMessage();
        return message != null && message.matches("[A-Z][A-Z0-9_]{1,80}") ? message
                : error.getClass().getSimpleName();
    }

    private synchronized void emit() {
        Fix fix = lastFix;
        if (fix == null) return;
        long now = SystemClock.elapsedRealtime();
        // Sends only when canSend approves (it is told whether 15 s have passed since lastTxAtMs)
        // and the fix was accepted within FIX_MS. A fix accepted 1.2 s ago is held back. In
        // OPENING the pause is logged once, until the next send or accepted fix.
        if (!BandLiveSupport.canSend(state, txCount, lastTxAtMs, now >= lastTxAtMs + 15000L)
                || now - lastFixAtMs > FIX_MS) {
            if (state == OPENING && !noFixLogged) {
                noFixLogged = true;
                MacIds.line(context, "GPS_RELAY_PAUSE reason=no_fix");
            }
            return;
        }
        txCount++;
        noFixLogged = false;
        MacIds.line(context, "GPS_RELAY_TX seq=" + txCount);
        WorkoutHealthPacket.send(queue, context, fix, state, workoutStarted, false).whenComplete(
                new RelayCompletionCallback(this, true));
    }

    /**
     * A RuntimeException from the enabled check counts as a disabled provider, and duplicates are
     * skipped.
     */
    public final void addProvider(String provider, ArrayList<String> providers) {
        if (providers.contains(provider)) return;
        try {
            if (locationManager.isProviderEnabled(provider)) providers.add(provider);
        } catch (RuntimeException ignored) {
        }
    }

    public final void startUpdates() {
        if (listening || locationManager == null) return;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            MacIds.line(context, "GPS_RELAY_TRACKING_SKIP permission");
            return;
        }
        ArrayList<String> providers = new ArrayList<>(3);
        addProvider(LocationManager.FUSED_PROVIDER, providers);
        addProvider(LocationManager.GPS_PROVIDER, providers);
        addProvider(LocationManager.NETWORK_PROVIDER, providers);
        if (providers.isEmpty()) {
            MacIds.line(context, "GPS_RELAY_TRACKING_SKIP provider");
            return;
        }
        int started = 0;
        for (String provider : providers) {
            try {
                // Updates arrive on the main looper every FIX_MS with no minimum distance. A
                // provider that throws is logged and skipped, and listening is set only if one or
                // more providers registered.
                locationManager.requestLocationUpdates(provider, FIX_MS, 0f, locationListener,
                        Looper.getMainLooper());
                started++;
                MacIds.line(context, "GPS_RELAY_TRACKING provider=" + provider);
            } catch (SecurityException | IllegalArgumentException error) {
                MacIds.line(context, "GPS_RELAY_TRACKING_FAIL provider=" + provider + " " + code(error));
            }
        }
        if (started == 0) return;
        listening = true;
        // Seed with cached fixes so the relay has a position before the first update arrives.
        for (String provider : providers) {
            try {
                // Seeds pass seed=true, which bypasses the jump and relative-accuracy checks. The
                // providers queried include any whose registration failed.
                Location cached = locationManager.getLastKnownLocation(provider);
                if (cached != null) acceptFix(cached, FREE_MS, true);
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * At most one emitter runs. If scheduling is rejected, emitter stays null, so a later call can
     * retry.
     */
    public final void startEmitter() {
        if (emitter != null) return;
        try {
            emitter = coordinator.scheduleAtFixedRate(this::emit, 0L, 1L, TimeUnit.SECONDS);
        } catch (RejectedExecutionException error) {
            MacIds.line(context, "GPS_RELAY_EMITTER_STOPPED");
        }
    }

    public final void stopStreaming(String reason) {
        if (emitter != null) {
            emitter.cancel(false);
            emitter = null;
        }
        if (listening) {
            if (locationManager != null) {
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (RuntimeException ignored) {
                }
                listening = false;
            }
        }
        if (reason != null && state != FREE) MacIds.line(context, "GPS_RELAY_STOP reason=" + reason);
        // Clearing the fix history and the log flags lets the next stream accept any first fix and
        // log its diagnostics again.
        lastFix = null;
        lastFixAtMs = lastFixElapsedNanos = lastOpenAtMs = 0;
        lastFixSeeded = noFixLogged = fixLogged = seedFixLogged = weakFixLogged = false;
        lastReplyQuality = -1;
    }

    /**
     * Wraps replyState and quality in the health part of a command with type 8 and subtype 30. The
     * quality is remembered so that acceptFix can follow up.
     */
    public final void sendReply(int replyState, int quality) {
        lastReplyQuality = quality;
        MacIds.line(context, "GPS_RELAY_REPLY state=" + replyState + " quality=" + quality);
        XiaomiProto$Rpk$Builder replyBuilder = XiaomiProto$WorkoutOpenReply.newBuilder();
        ((XiaomiProto$WorkoutOpenReply) replyBuilder.copyOnWriteInstance()).setUnknown1$3(replyState);
        ((XiaomiProto$WorkoutOpenReply) replyBuilder.copyOnWriteInstance()).setUnknown2();
        ((XiaomiProto$WorkoutOpenReply) replyBuilder.copyOnWriteInstance()).setUnknown3$1$1(quality);
        XiaomiProto$WorkoutOpenReply reply = (XiaomiProto$WorkoutOpenReply) replyBuilder.build();
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(8);
        command.setSubtype(30);
        XiaomiProto$Health$Builder health = XiaomiProto$Health.newBuilder();
        ((XiaomiProto$Health) health.copyOnWriteInstance()).setWorkoutOpenReply(reply);
        command.setHealth(health);
        queue.send((XiaomiProto$Command) command.build()).whenComplete(
                new RelayCompletionCallback(this, false));
    }

    /**
     * Returns 0 with fine permission and an enabled provider, 5 with only coarse permission, and 3
     * otherwise.
     */
    public final int permissionCode() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (locationManager != null) {
                ArrayList<String> providers = new ArrayList<>(3);
                addProvider(LocationManager.FUSED_PROVIDER, providers);
                addProvider(LocationManager.GPS_PROVIDER, providers);
                addProvider(LocationManager.NETWORK_PROVIDER, providers);
                if (!providers.isEmpty()) return 0;
            }
            MacIds.line(context, "GPS_RELAY_PROVIDER unavailable");
            return 3;
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ? 5 : 3;
    }

    /**
     * Notifies the listener only when the value changes or force is set. The value is recorded
     * even when no listener is attached.
     */
    public final void requestForeground(boolean active, boolean force) {
        if (force || foregroundRequested != active) {
            foregroundRequested = active;
            BandLiveService.ForegroundCallback listener = foregroundListener;
            if (listener != null) listener.onForeground(active);
        }
    }

    /**
     * Each rejection returns early and leaves the previous lastFix in place.
     */
    public final synchronized void acceptFix(Location location, long bufferMs, boolean seed) {
        if (!enabled) return;
        int currentState = state;
        if (currentState != STREAM && currentState != OPENING) return;
        if (location == null) return;
        // Missing or poor accuracy is refused and logged once per stream.
        if (!location.hasAccuracy()) {
            logWeakFix(-1);
            return;
        }
        float accuracy = location.getAccuracy();
        if (accuracy > ACCURACY_HOLD) {
            logWeakFix(accuracy);
            return;
        }
        long elapsedNanos = location.getElapsedRealtimeNanos();
        // A stamp that is not newer than the last accepted one marks a duplicate or out-of-order
        // fix. A fix that is more than bufferMs old or ahead is dropped, so 45 s old fails a 30 s
        // buffer. Without a stamp, a positive wall-clock time is required.
        if (elapsedNanos > 0) {
            if (lastFixElapsedNanos > 0 && elapsedNanos <= lastFixElapsedNanos) {
                MacIds.line(context, "GPS_RELAY_FIX_STALE");
                return;
            }
            long ageMs = (SystemClock.elapsedRealtimeNanos() - elapsedNanos) / 1000000L;
            if (ageMs > bufferMs || ageMs < -bufferMs) return;
        } else if (location.getTime() <= 0) {
            return;
        }
        long clockAgeMs = System.currentTimeMillis() - location.getTime();
        // The wall-clock time may be up to bufferMs in the past but only 15 s in the future.
        if (location.getTime() > 0 && (clockAgeMs > bufferMs || clockAgeMs < -15000)) return;
        // Applies only between two live fixes whose acceptance times are 500 ms or more apart.
        if (!seed && !lastFixSeeded && lastFix != null && lastFixAtMs > 0) {
            long deltaMs = SystemClock.elapsedRealtime() - lastFixAtMs;
            if (deltaMs >= 500) {
                // Haversine distance on a sphere of 6371 km radius.
                double fromLatitude = Math.toRadians(lastFix.latitude);
                double toLatitude = Math.toRadians(location.getLatitude());
                double halfLatitude = (toLatitude - fromLatitude) / 2.0;
                double halfLongitude = Math.toRadians(location.getLongitude() - lastFix.longitude) / 2.0;
                // 1.2742E07 is the sphere's diameter in metres, so the arcsine multiplied by it
                // gives the distance.
                double meters = Math.asin(Math.sqrt(Math.sin(halfLongitude) * Math.sin(halfLongitude)
                        * Math.cos(fromLatitude) * Math.cos(toLatitude)
                        + Math.sin(halfLatitude) * Math.sin(halfLatitude))) * 1.2742E07;
                // 30 m over 1000 ms is 30 m/s, which is above 20, so the fix is dropped.
                double speed = meters / (deltaMs / 1000.0);
                if (speed > SPEED_HOLD) {
                    MacIds.line(context, "GPS_RELAY_FIX_JUMP distance=" + Math.round(meters) + " dt=" + deltaMs);
                    return;
                }
            }
        }
        // The first live fix after a seed is accepted whatever its accuracy.
        if (!seed && lastFix != null && !lastFixSeeded
                && SystemClock.elapsedRealtime() - lastFixAtMs <= 10000
                && !(accuracy <= lastFix.horizontalAccuracy + ACCURACY_SLACK)) return;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) return;
        // Uses epoch seconds, or the current clock when the location has no wall time.
        int rawTime = (int) (location.getTime() > 0
                ? location.getTime() / 1000L
                : System.currentTimeMillis() / 1000L);
        Fix newFix = new Fix(
                rawTime,
                longitude,
                latitude,
                location.hasAltitude() ? location.getAltitude() : null,
                location.hasSpeed() ? location.getSpeed() : null,
                location.hasBearing() ? location.getBearing() : null,
                accuracy,
                location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : null,
                location.getProvider());
        lastFix = newFix;
        lastFixAtMs = SystemClock.elapsedRealtime();
        lastFixElapsedNanos = elapsedNanos;
        lastFixSeeded = seed;
        noFixLogged = false;
        if (seed) {
            if (!seedFixLogged) {
                seedFixLogged = true;
                MacIds.line(context, "GPS_RELAY_FIX provider=" + location.getProvider() + " accuracy="
                        + Math.round(accuracy) + " seed=true");
            }
        } else if (!fixLogged) {
            fixLogged = true;
            MacIds.line(context, "GPS_RELAY_FIX provider=" + location.getProvider() + " accuracy="
                    + Math.round(accuracy));
        }
        // After a reply with quality 2, the next accepted fix sends REPLY_ON. That sets
        // lastReplyQuality to 10, so this happens once.
        if (lastReplyQuality == 2) sendReply(workoutStarted ? 1 : 0, REPLY_ON);
    }

    public final void logWeakFix(float accuracy) {
        if (weakFixLogged) return;
        weakFixLogged = true;
        MacIds.line(context, "GPS_RELAY_FIX_WEAK accuracy=" + (accuracy < 0 ? "none" : Math.round(accuracy)));
    }

    /**
     * Snapshot of an accepted fix. The boxed fields are null when that reading was absent.
     */
    static final class Fix {
        final int rawTime;
        final double longitude;
        final double latitude;
        final Double altitude;
        final Float speed;
        final Float bearing;
        final float horizontalAccuracy;
        final Float verticalAccuracy;
        final String provider;

        Fix(int rawTime, double longitude, double latitude, Double altitude, Float speed,
                Float bearing, float horizontalAccuracy, Float verticalAccuracy, String provider) {
            this.rawTime = rawTime;
            this.longitude = longitude;
            this.latitude = latitude;
            this.altitude = altitude;
            this.speed = speed;
            this.bearing = bearing;
            this.horizontalAccuracy = horizontalAccuracy;
            this.verticalAccuracy = verticalAccuracy;
            this.provider = provider;
        }
    }

}
