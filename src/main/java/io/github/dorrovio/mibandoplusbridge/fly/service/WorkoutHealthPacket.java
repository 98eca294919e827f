/*
 * Builds one band command carrying a single GPS fix and hands it to the live command queue. The
 * fix is copied into a WorkoutLocation message, which is wrapped in a Health message. The Health
 * message becomes the payload of a type 8, subtype 48 command, and the caller gets back the
 * queue's future for the send.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;

import java.util.concurrent.CompletableFuture;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Health;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Health$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Rpk$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WorkoutLocation;

/** The GPS relay's location packet (8/48): one accepted fix for the band's workout. */
public final class WorkoutHealthPacket {
    /**
     * Holds only a static method, so it is never instantiated.
     */
    private WorkoutHealthPacket() {
    }

    /**
     * Sends the fix; values the fix lacks stay unset. The relay's state, workout flag and the
     * seed flag go to the trace only.
     */
    public static CompletableFuture<Void> send(LiveCommandQueue queue, Context context,
            WorkoutLocationRelay.Fix fix, int state, boolean workoutStarted, boolean seed) {
        XiaomiProto$Rpk$Builder builder = XiaomiProto$WorkoutLocation.newBuilder();
        // Fields are written on the builder's working instance, so the later builder.build()
        // returns a message that already holds them.
        XiaomiProto$WorkoutLocation location = (XiaomiProto$WorkoutLocation) builder.copyOnWriteInstance();
        // The satellite count is not taken from the fix; it is always sent as 10.
        location.setNumSatellites(10);
        location.setTimestamp(fix.rawTime);
        location.setLongitude(fix.longitude);
        location.setLatitude(fix.latitude);
        if (fix.altitude != null) location.setAltitude(fix.altitude.floatValue());
        if (fix.speed != null) location.setSpeed(fix.speed);
        if (fix.bearing != null) location.setBearing(fix.bearing);
        // Time, longitude, latitude and horizontal accuracy are set unconditionally; only
        // altitude, speed, bearing and vertical accuracy depend on the fix having them.
        location.setHorizontalAccuracy(fix.horizontalAccuracy);
        if (fix.verticalAccuracy != null) location.setVerticalAccuracy(fix.verticalAccuracy);
        XiaomiProto$Health$Builder health = XiaomiProto$Health.newBuilder();
        ((XiaomiProto$Health) health.copyOnWriteInstance())
                .setWorkoutLocation((XiaomiProto$WorkoutLocation) builder.build());
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(8);
        command.setSubtype(48);
        command.setHealth(health);
        MacIds.trace(context, "GPS_RELAY_PACKET state=" + state + " started=" + workoutStarted
                + " seed=" + seed + " provider=" + fix.provider);
        return queue.send((XiaomiProto$Command) command.build());
    }
}
