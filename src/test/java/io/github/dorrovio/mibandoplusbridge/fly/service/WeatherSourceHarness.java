package io.github.dorrovio.mibandoplusbridge.fly.service;

import com.heytap.health.weather.WeatherSourceProvider;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.robolectric.Robolectric;

/**
 * Plays the host's part for OHealth's weather: registers the stand-in source under {@link WeatherSync#SOURCE} with
 * one place, 北京 (101010100), and a day of its hours: 06-09 h code 1, 10-17 h code 0, 00-03 h code 2, the other
 * night hours 53 (haze), the temperature the hour less 5 °C; plus an hour yesterday and tomorrow noon (rain, 3 °C).
 */
public final class WeatherSourceHarness {
    public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    private WeatherSourceHarness() {
    }

    public static WeatherSourceProvider register() {
        WeatherSourceProvider source = Robolectric.setupContentProvider(WeatherSourceProvider.class,
                WeatherSync.SOURCE.getAuthority());
        WeatherSourceProvider.Place place = source.addPlace("101010100", "北京", "北京", ZONE.getId());
        long midnight = today().atStartOfDay(ZONE).toInstant().toEpochMilli();
        place.observe(midnight - 3_600_000L, 7, -20, null, null, null, null, null, null);
        for (int h = 0; h < 24; h++) {
            place.observe(midnight + h * 3_600_000L, code(h), h - 5, 40, 80, 3, 90, 2, 1021.0);
        }
        place.observe(midnight + 36 * 3_600_000L, 301, 3, null, null, null, null, null, null);
        return source;
    }

    /** The condition code (OHealth's numbering) of that hour today. */
    public static int code(int hour) {
        return hour >= 6 && hour < 18 ? (hour < 10 ? 1 : 0) : (hour < 4 ? 2 : 53);
    }

    public static LocalDate today() {
        return Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZONE).toLocalDate();
    }

    /** The hour now in 北京. */
    public static int hour() {
        return Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZONE).getHour();
    }
}
