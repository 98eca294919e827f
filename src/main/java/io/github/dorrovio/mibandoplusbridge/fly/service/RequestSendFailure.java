package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive;

import java.util.concurrent.CompletableFuture;

import java.util.function.BiConsumer;

/**
 * Send completions, selected by kind: 0 the weather cities request (f$0 the WeatherSync); a failure clears the wait;
 * 1 the device-log request (f$0 the client, f$1 the pull's result, f$2 the receive).
 */
public final class RequestSendFailure implements BiConsumer {
    public final byte kind;
    public Object f$0;
    public Object f$1;
    public Object f$2;
    public Object f$3;

    public RequestSendFailure(byte kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object result, Object error) {
        switch (kind) {
            case 0 -> {
                if (error == null) return;
                WeatherSync sync = (WeatherSync) f$0;
                sync.awaitingCities = false;
                MacIds.line(sync.context, "WEATHER_CITIES failed=" + WeatherSync.code((Throwable) error));
            }
            case 1 -> {
                // The device-log request (2/80) could not be sent: the receive and the pull fail with its code.
                if (error == null) return;
                String code = WeatherSync.code((Throwable) error);
                ((SppDiagnosticClient) f$0).cancelDeviceLogReceive((XiaomiMassReceive) f$2, code);
                ((CompletableFuture<?>) f$1).completeExceptionally(new IllegalStateException(code));
            }
            default -> {
            }
        }
    }
}
