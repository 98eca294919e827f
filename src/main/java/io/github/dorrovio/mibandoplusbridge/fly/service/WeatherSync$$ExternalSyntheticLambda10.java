package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive;

import java.util.concurrent.ScheduledFuture;
import java.util.function.BiConsumer;

/** Merged completion: kind picks the task, f$0..f$3 are its inputs. Other issues add their cases. */
public final class WeatherSync$$ExternalSyntheticLambda10 implements BiConsumer<Object, Throwable> {
    public final byte kind;
    public Object f$0;
    public Object f$1;
    public Object f$2;
    public Object f$3;

    public WeatherSync$$ExternalSyntheticLambda10(byte kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object value, Throwable error) {
        switch (kind) {
            case 1 -> {
                // A device-log pull ended: its watchdog stops, its receive leaves the service and the client's gate.
                ((ScheduledFuture<?>) f$0).cancel(false);
                XiaomiMassReceive receive = (XiaomiMassReceive) f$1;
                synchronized (BandLiveService.DEVICE_LOG_LOCK) {
                    if (BandLiveService.deviceLogReceiver == receive) BandLiveService.deviceLogReceiver = null;
                }
                ((SppDiagnosticClient) f$2).endDeviceLogReceive(receive);
                MacIds.line((Context) f$3, "DEVICE_LOG_EXPORT end " + (error == null ? "ok" : WeatherSync.code(error)));
            }
            default -> {
            }
        }
    }
}
