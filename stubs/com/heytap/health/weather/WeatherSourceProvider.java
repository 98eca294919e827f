package com.heytap.health.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for OHealth's weather, which can't be had here: a content provider that the start harness or a test
 * registers under content://com.heytap.health.weather. It holds places (the first added is its own place), each
 * with hourly observations in OHealth's condition numbering. {@code call("weather", key or null, null)} computes
 * the place's weather at the moment of the call: the fields of the last observation at or before now, the place's
 * names and zone, and {@code daily}, a day per local date from today with observations (min/max temperature, the
 * most frequent code 06-18 h by day and of the other hours by night). An unknown key, or no observation yet: null.
 */
public class WeatherSourceProvider extends ContentProvider {
    private final List<Place> places = new ArrayList<>();

    /** A place the source knows: its key, city, location name, zone id and hourly observations. */
    public static final class Place {
        final String key, city, locationName, zone;
        final List<Bundle> hours = new ArrayList<>();

        Place(String key, String city, String locationName, String zone) {
            this.key = key;
            this.city = city;
            this.locationName = locationName;
            this.zone = zone;
        }

        /** Adds an hour's observation (°C, OHealth's code); each optional value may be null. */
        public synchronized Place observe(long timeMs, int code, double celsius, Integer humidity, Integer aqi,
                Integer windPower, Integer windDegree, Integer uv, Double pressure) {
            Bundle hour = new Bundle();
            hour.putLong("publishedAtMs", timeMs);
            hour.putInt("conditionCode", code);
            hour.putDouble("temperature", celsius);
            if (humidity != null) hour.putInt("humidityPercent", humidity);
            if (aqi != null) hour.putInt("aqi", aqi);
            if (windPower != null) hour.putInt("windPower", windPower);
            if (windDegree != null) hour.putInt("windDegree", windDegree);
            if (uv != null) hour.putInt("uvIndex", uv);
            if (pressure != null) hour.putDouble("pressure", pressure);
            hours.add(hour);
            hours.sort(Comparator.comparingLong(h -> h.getLong("publishedAtMs")));
            return this;
        }
    }

    public synchronized Place addPlace(String key, String city, String locationName, String zone) {
        Place place = new Place(key, city, locationName, zone);
        places.add(place);
        return place;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"weather".equals(method) || places.isEmpty()) return null;
        Place place = arg == null ? places.get(0) : null;
        for (Place known : places) {
            if (known.key.equals(arg)) place = known;
        }
        if (place == null) return null;
        synchronized (place) {
            ZoneId zone = ZoneId.of(place.zone);
            long now = System.currentTimeMillis();
            LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
            Bundle current = null;
            TreeMap<LocalDate, List<Bundle>> days = new TreeMap<>();
            for (Bundle hour : place.hours) {
                long time = hour.getLong("publishedAtMs");
                if (time <= now) current = hour;
                LocalDate date = Instant.ofEpochMilli(time).atZone(zone).toLocalDate();
                if (!date.isBefore(today)) days.computeIfAbsent(date, d -> new ArrayList<>()).add(hour);
            }
            if (current == null) return null;
            Bundle answer = new Bundle(current);
            answer.putString("unit", "c");
            answer.putString("timezone", place.zone);
            answer.putString("cityName", place.city);
            answer.putString("locationName", place.locationName);
            answer.putString("locationKey", place.key);
            answer.putBoolean("currentLocation", place == places.get(0));
            ArrayList<Bundle> daily = new ArrayList<>();
            for (Map.Entry<LocalDate, List<Bundle>> date : days.entrySet()) {
                Bundle day = new Bundle();
                day.putLong("timeMs", date.getKey().atStartOfDay(zone).toInstant().toEpochMilli());
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (Bundle hour : date.getValue()) {
                    min = Math.min(min, hour.getDouble("temperature"));
                    max = Math.max(max, hour.getDouble("temperature"));
                }
                day.putDouble("minTemp", min);
                day.putDouble("maxTemp", max);
                int dayCode = mostFrequent(date.getValue(), zone, true), nightCode = mostFrequent(date.getValue(), zone, false);
                day.putInt("dayCode", dayCode < 0 ? nightCode : dayCode);
                day.putInt("nightCode", nightCode < 0 ? dayCode : nightCode);
                daily.add(day);
            }
            answer.putParcelableArrayList("daily", daily);
            return answer;
        }
    }

    /** The most frequent code among the day's hours 06-18 (daytime) or the others, the earlier on a tie; -1: none. */
    private static int mostFrequent(List<Bundle> hours, ZoneId zone, boolean daytime) {
        Map<Integer, Integer> counts = new HashMap<>();
        int best = -1, bestCount = 0;
        for (Bundle hour : hours) {
            int h = Instant.ofEpochMilli(hour.getLong("publishedAtMs")).atZone(zone).getHour();
            if ((h >= 6 && h < 18) != daytime) continue;
            int count = counts.merge(hour.getInt("conditionCode"), 1, Integer::sum);
            if (count > bestCount) {
                best = hour.getInt("conditionCode");
                bestCount = count;
            }
        }
        return best;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
