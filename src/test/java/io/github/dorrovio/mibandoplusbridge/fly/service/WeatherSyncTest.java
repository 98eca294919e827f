package io.github.dorrovio.mibandoplusbridge.fly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import com.heytap.health.weather.WeatherSourceProvider;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherSyncTest {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final Uri SOURCE = Uri.parse("content://com.heytap.health.weather");

    /**
     * The source with 北京 and today's hours there: 06-09 h code 1, 10-17 h code 0, 00-03 h code 2, the other night
     * hours 53 (haze), temperature the hour less 5; plus an hour yesterday and one tomorrow noon (rain, 3 °C).
     */
    static WeatherSourceProvider source() {
        WeatherSourceProvider source = Robolectric.setupContentProvider(WeatherSourceProvider.class, SOURCE.getAuthority());
        WeatherSourceProvider.Place place = source.addPlace("101010100", "北京", "北京", ZONE.getId());
        LocalDate today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZONE).toLocalDate();
        long midnight = today.atStartOfDay(ZONE).toInstant().toEpochMilli();
        place.observe(midnight - 3_600_000L, 7, -20, null, null, null, null, null, null);
        for (int h = 0; h < 24; h++) {
            int code = h >= 6 && h < 18 ? (h < 10 ? 1 : 0) : (h < 4 ? 2 : 53);
            place.observe(midnight + h * 3_600_000L, code, h - 5, 40, 80, 3, 90, 2, 1021.0);
        }
        place.observe(midnight + 36 * 3_600_000L, 301, 3, null, null, null, null, null, null);
        return source;
    }

    @Test
    public void sourceGivesTheCurrentHourAndADayPerDateFromToday() {
        source();
        Bundle weather = RuntimeEnvironment.getApplication().getContentResolver().call(SOURCE, "weather", null, null);
        int hour = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZONE).getHour();
        assertEquals(hour - 5, weather.getDouble("temperature"), 0);
        assertEquals(hour >= 6 && hour < 18 ? (hour < 10 ? 1 : 0) : (hour < 4 ? 2 : 53), weather.getInt("conditionCode"));
        assertEquals("101010100", weather.getString("locationKey"));
        assertTrue(weather.getBoolean("currentLocation"));
        List<Bundle> daily = weather.getParcelableArrayList("daily");
        assertEquals(2, daily.size());
        Bundle today = daily.get(0);
        assertEquals(-5, today.getDouble("minTemp"), 0);
        assertEquals(18, today.getDouble("maxTemp"), 0);
        assertEquals(0, today.getInt("dayCode"));
        assertEquals(53, today.getInt("nightCode"));
        assertEquals(301, daily.get(1).getInt("dayCode"));
        assertEquals(301, daily.get(1).getInt("nightCode"));
        assertNull(RuntimeEnvironment.getApplication().getContentResolver().call(SOURCE, "weather", "101280101", null));
    }
}
