package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.util.function.Function;

// On failure, records a missed sleep-state query for the given session epoch.
public final class EpochFailureHandler implements Function {
    public BandLiveService service;
    public long epoch;


    @Override
    public Object apply(Object ignored) {
        SessionRunnable missed = new SessionRunnable((byte) 4);
        missed.service = service;
        missed.epoch = epoch;
        service.coordinator.execute(missed);
        return null;
    }
}
