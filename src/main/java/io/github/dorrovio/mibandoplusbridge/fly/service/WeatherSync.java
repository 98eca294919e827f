package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Keeps the band's weather: the service hands it the band's type-10 commands and its tick, which
 * run on its own worker. The weather issue adds the push and the snapshot.
 */
public final class WeatherSync {
    public final Context context;
    public volatile boolean closed;
    /** Set while a cities request (10/5) waits for the band's reply. */
    public volatile boolean awaitingCities;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "OplusBandWeather"));

    public WeatherSync(Context context) {
        this.context = context;
    }

    /** Runs the work on the weather worker; none once closed. */
    public void dispatch(Runnable work) {
        if (closed) return;
        try {
            worker.execute(work);
        } catch (RejectedExecutionException ignored) {
        }
    }

    public void close() {
        closed = true;
        worker.shutdownNow();
    }
}
