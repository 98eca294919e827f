package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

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

    /** OHealth's weather source (the stand-in's contract: call "weather" with a location key or null). */
    public static final Uri SOURCE = Uri.parse("content://com.heytap.health.weather");

    /** The source's weather now for its own place; null when it has none. */
    public BandWeatherEncoder.Sample snapshot() {
        Bundle weather = context.getContentResolver().call(SOURCE, "weather", null, null);
        if (weather == null) return null;
        BandWeatherEncoder.Sample sample = new BandWeatherEncoder.Sample();
        sample.publishedAtMs = weather.getLong("publishedAtMs");
        sample.conditionCode = weather.getInt("conditionCode");
        sample.temperature = weather.containsKey("temperature") ? weather.getDouble("temperature") : null;
        sample.pressure = weather.containsKey("pressure") ? weather.getDouble("pressure") : null;
        sample.uvIndex = weather.containsKey("uvIndex") ? weather.getInt("uvIndex") : null;
        sample.windDegree = weather.containsKey("windDegree") ? weather.getInt("windDegree") : null;
        sample.humidityPercent = weather.containsKey("humidityPercent") ? weather.getInt("humidityPercent") : null;
        sample.aqi = weather.containsKey("aqi") ? weather.getInt("aqi") : null;
        sample.windPower = weather.containsKey("windPower") ? weather.getInt("windPower") : null;
        sample.unit = weather.getString("unit", "c");
        sample.timezone = weather.getString("timezone", "");
        sample.cityName = weather.getString("cityName", "");
        sample.locationName = weather.getString("locationName", "");
        sample.locationKey = weather.getString("locationKey");
        sample.currentLocation = weather.getBoolean("currentLocation");
        List<BandWeatherEncoder.Day> days = new ArrayList<>();
        ArrayList<Bundle> daily = weather.getParcelableArrayList("daily");
        if (daily != null) {
            for (Bundle day : daily) {
                days.add(new BandWeatherEncoder.Day(day.getLong("timeMs"), day.getInt("dayCode"),
                        day.getInt("nightCode"), day.getDouble("minTemp"), day.getDouble("maxTemp")));
            }
        }
        sample.daily = days;
        return sample;
    }

    /** The sample if it is there and published in the last 3 h; else WEATHER_UNAVAILABLE or WEATHER_STALE. */
    public static BandWeatherEncoder.Sample freshSample(BandWeatherEncoder.Sample sample) {
        if (sample == null) throw new IllegalStateException("WEATHER_UNAVAILABLE");
        if (System.currentTimeMillis() - sample.publishedAtMs > 3 * 3_600_000L) {
            throw new IllegalStateException("WEATHER_STALE");
        }
        return sample;
    }

    /** A failure's code: its message when it is one, else its class's simple name (wrappers unwrapped). */
    public static String code(Throwable error) {
        while ((error instanceof CompletionException || error instanceof ExecutionException) && error.getCause() != null) {
            error = error.getCause();
        }
        String message = error.getMessage();
        return message != null && message.matches("[A-Z][A-Z0-9_]{1,80}") ? message : error.getClass().getSimpleName();
    }

    public void close() {
        closed = true;
        worker.shutdownNow();
    }
}
