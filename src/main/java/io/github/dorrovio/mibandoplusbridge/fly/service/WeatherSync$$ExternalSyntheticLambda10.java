package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.util.function.BiConsumer;

/** Send completions, selected by kind: 0 a city's weather push (f$0 the WeatherSync, f$1 the city's name). */
public final class WeatherSync$$ExternalSyntheticLambda10 implements BiConsumer {
    public final byte kind;
    public Object f$0;
    public Object f$1;
    public Object f$2;
    public Object f$3;

    public WeatherSync$$ExternalSyntheticLambda10(byte kind) {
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
            default -> {
            }
        }
    }
}
