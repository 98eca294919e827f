package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/** Merged send completion: kind picks the task, f$0..f$3 are its inputs. Other issues add their cases. */
public final class WeatherSync$$ExternalSyntheticLambda6 implements BiConsumer<Object, Throwable> {
    public final byte kind;
    public Object f$0;
    public Object f$1;
    public Object f$2;
    public Object f$3;

    public WeatherSync$$ExternalSyntheticLambda6(byte kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object value, Throwable error) {
        switch (kind) {
            case 1 -> {
                // The device-log request (2/80) could not be sent: the receive and the pull fail with its code.
                if (error == null) return;
                String code = WeatherSync.code(error);
                ((SppDiagnosticClient) f$0).cancelDeviceLogReceive((XiaomiMassReceive) f$2, code);
                ((CompletableFuture<?>) f$1).completeExceptionally(new IllegalStateException(code));
            }
            default -> {
            }
        }
    }
}
