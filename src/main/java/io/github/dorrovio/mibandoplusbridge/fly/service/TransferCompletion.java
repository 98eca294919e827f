package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive;

import java.util.concurrent.ScheduledFuture;

import java.util.function.BiConsumer;

/**
 * Completions, selected by kind: 0 a city's weather push (f$0 the WeatherSync, f$1 the city's name); 1 a device-log
 * pull's end (f$0 its watchdog, f$1 the receive, f$2 the client, f$3 the activity).
 */
public final class TransferCompletion implements BiConsumer {
    public final byte kind;
    public Object f$0;
    public Object f$1;
    public Object f$2;
    public Object f$3;

    public TransferCompletion(byte kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object result, Object error) {
        switch (kind) {
            case 0 -> {
                WeatherSync sync = (WeatherSync) f$0;
                MacIds.line(sync.context, error == null ? "WEATHER_PUSH city=" + f$1
                        : "WEATHER_PUSH failed=" + WeatherSync.code((Throwable) error));
            }
            case 1 -> {
                // A device-log pull ended: its watchdog stops, its receive leaves the service and the client's gate.
                ((ScheduledFuture<?>) f$0).cancel(false);
                XiaomiMassReceive receive = (XiaomiMassReceive) f$1;
                synchronized (BandLiveService.DEVICE_LOG_LOCK) {
                    if (BandLiveService.deviceLogReceiver == receive) BandLiveService.deviceLogReceiver = null;
                }
                ((SppDiagnosticClient) f$2).endDeviceLogReceive(receive);
                MacIds.line((Context) f$3, "DEVICE_LOG_EXPORT end " + (error == null ? "ok" : WeatherSync.code((Throwable) error)));
            }
            default -> {
            }
        }
    }
}
