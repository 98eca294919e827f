package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder.Day;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder.Sample;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Weather;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Weather$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherLocation;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherLocation$Builder;

/**
 * Keeps the band's weather: the service hands it the band's type-10 commands and its tick, which
 * run on its own worker. The push asks the band for its cities (10/5) and sends each one's current weather
 * (10/0) and forecast (10/1) from the phone's weather source; voice and the Weather screen read the snapshot.
 */
public final class WeatherSync {
    /** OHealth's weather: {@code call(SOURCE, "weather", key or null, null)} gives a place's weather, null none. */
    public static final Uri SOURCE = Uri.parse("content://com.heytap.health.weather");
    public final Context context;
    public volatile boolean closed;
    /** Set while a cities request (10/5) waits for the band's reply. */
    public volatile boolean awaitingCities;
    /** The code of the first city in the band's last cities reply; null: none, the source's own place. */
    public volatile String firstCity;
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

    /** The source's weather now for the band's first city, else for its own place; null: none. */
    public Sample snapshot() {
        return read(firstCity);
    }

    /** The sample, if there is one published within the last 3 hours. */
    public static Sample freshSample(Sample sample) {
        if (sample == null) throw new IllegalStateException("WEATHER_UNAVAILABLE");
        if (System.currentTimeMillis() - sample.publishedAtMs > TimeUnit.HOURS.toMillis(3)) {
            throw new IllegalStateException("WEATHER_STALE");
        }
        return sample;
    }

    /** A failure's code: the message of the unwrapped cause when it is a code, else the cause's class name. */
    public static String code(Throwable error) {
        while ((error instanceof CompletionException || error instanceof ExecutionException) && error.getCause() != null) {
            error = error.getCause();
        }
        String message = error.getMessage();
        return message != null && message.matches("[A-Z][A-Z0-9_]{1,80}") ? message : error.getClass().getSimpleName();
    }

    /** The source's weather for a place's key (null: its own place), or null when it has none. */
    Sample read(String key) {
        Bundle weather = context.getContentResolver().call(SOURCE, "weather", key, null);
        if (weather == null) return null;
        Sample sample = new Sample();
        sample.publishedAtMs = weather.getLong("publishedAtMs");
        sample.temperature = (Double) weather.get("temperature");
        sample.pressure = (Double) weather.get("pressure");
        sample.uvIndex = (Integer) weather.get("uvIndex");
        sample.windDegree = (Integer) weather.get("windDegree");
        sample.humidityPercent = (Integer) weather.get("humidityPercent");
        sample.aqi = (Integer) weather.get("aqi");
        sample.windPower = (Integer) weather.get("windPower");
        sample.unit = weather.getString("unit");
        sample.timezone = weather.getString("timezone");
        sample.cityName = weather.getString("cityName");
        sample.locationName = weather.getString("locationName", sample.cityName);
        sample.locationKey = weather.getString("locationKey");
        sample.conditionCode = weather.getInt("conditionCode");
        sample.currentLocation = weather.getBoolean("currentLocation");
        List<Day> daily = new ArrayList<>();
        ArrayList<Bundle> days = weather.getParcelableArrayList("daily");
        if (days != null) {
            for (Bundle day : days) {
                daily.add(new Day(day.getLong("timeMs"), day.getInt("dayCode"), day.getInt("nightCode"),
                        day.getDouble("minTemp"), day.getDouble("maxTemp")));
            }
        }
        sample.daily = daily;
        return sample;
    }

    /** Asks the band for its cities (10/5) while a session is open; its reply sets off the push. */
    void requestCities() {
        LiveCommandQueue queue = ((BandLiveService) context).commands;
        if (queue == null) return;
        awaitingCities = true;
        RequestSendFailure sent = new RequestSendFailure((byte) 0);
        sent.f$0 = this;
        queue.send(command(5, null)).whenComplete(sent);
    }

    /** Pushes each city of the band's cities reply; none: the source's own place, set as the band's location first. */
    void push(XiaomiProto$Command reply) {
        LiveCommandQueue queue = ((BandLiveService) context).commands;
        if (queue == null) return;
        try {
            List<?> cities = reply.getWeather().getLocations().getLocationList();
            firstCity = cities.isEmpty() ? null : ((XiaomiProto$WeatherLocation) cities.get(0)).getCode();
            if (cities.isEmpty()) {
                Sample own = read(null);
                if (own == null) {
                    MacIds.line(context, "WEATHER_PUSH failed=WEATHER_UNAVAILABLE");
                    return;
                }
                XiaomiProto$WeatherLocation$Builder location = XiaomiProto$WeatherLocation.newBuilder();
                ((XiaomiProto$WeatherLocation) location.copyOnWriteInstance()).setCode$1$1(own.locationKey);
                ((XiaomiProto$WeatherLocation) location.copyOnWriteInstance()).setName$2(own.cityName);
                XiaomiProto$Weather$Builder weather = XiaomiProto$Weather.newBuilder();
                ((XiaomiProto$Weather) weather.copyOnWriteInstance()).setLocation((XiaomiProto$WeatherLocation) location.build());
                queue.send(command(7, weather));
                send(queue, own, own.cityName);
            }
            for (Object city : cities) {
                XiaomiProto$WeatherLocation location = (XiaomiProto$WeatherLocation) city;
                Sample sample = read(location.getCode());
                if (sample == null) {
                    MacIds.line(context, "WEATHER_SKIP city=" + location.getName() + " (no weather at the source)");
                    continue;
                }
                send(queue, sample, location.getName());
            }
        } catch (RuntimeException failed) {
            // the source may be missing (no OHealth) or refuse the call
            MacIds.line(context, "WEATHER_PUSH failed=" + code(failed));
        }
    }

    private void send(LiveCommandQueue queue, Sample sample, String name) {
        CompletableFuture<Void> current = queue.send(command(0, BandWeatherEncoder.current(sample)));
        CompletableFuture<Void> forecast = queue.send(command(1, BandWeatherEncoder.forecast(sample)));
        TransferCompletion sent = new TransferCompletion((byte) 0);
        sent.f$0 = this;
        sent.f$1 = name;
        CompletableFuture.allOf(current, forecast).whenComplete(sent);
    }

    private static XiaomiProto$Command command(int subtype, XiaomiProto$Weather$Builder weather) {
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(10);
        command.setSubtype(subtype);
        if (weather != null) command.setWeather(weather);
        return (XiaomiProto$Command) command.build();
    }
}
