/*
 * Copies band sport sessions from the bridge's record provider into the host health app's sport
 * store, using reflection on the host's OneTimeSport class loaded through the host class loader.
 * write reads the session and track history for the published account and registered device, pairs
 * each session with the overlapping track of largest value, and may shift the session by whole
 * days to match that track. It then picks an end time from per-record SharedPreferences state and
 * calls store. store builds the row and its JSON metadata, derives a pace string from the GPS
 * track, replaces earlier rows when updating, inserts, and reads the row back to confirm it.
 * history pages through the provider.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandCatalog;
import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.integration.HealthQueueProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class OHealthSportWriter {
    /**
     * history reads column 0 as its paging cursor and column 2 as the record JSON.
     */
    public static final String[] COLUMNS = {"recordId", "revision", "record"};
    public final OHealthHealthImportHook$HostContract host;
    public final Constructor created;
    public final Method getEnd;
    public final Method getStart;
    public final Method setAccount;
    public final Method setClient;
    public final Method setData;
    public final Method setDevice;
    public final Method setDisplay;
    public final Method setEnd;
    public final Method setMeta;
    public final Method setMode;
    public final Method setStart;
    public final Method setSync;
    public final Method setType;
    public final Method setVersion;
    public final Method setZone;
    public final Method getData;
    public final Method getDevice;
    public final Method getMode;

    /**
     * Every lookup uses getMethod, so only public members resolve; the class is loaded without
     * initialisation, and any missing member aborts construction.
     */
    public OHealthSportWriter(OHealthHealthImportHook$HostContract host) throws ClassNotFoundException, NoSuchMethodException {
        this.host = host;
        Class<?> sport = Class.forName("com.heytap.databaseengine.model.OneTimeSport", false, host.loader);
        created = sport.getConstructor();
        setAccount = sport.getMethod("setSsoid", String.class);
        setDevice = sport.getMethod("setDeviceUniqueId", String.class);
        setType = sport.getMethod("setDeviceType", String.class);
        setStart = sport.getMethod("setStartTimestamp", long.class);
        setEnd = sport.getMethod("setEndTimestamp", long.class);
        setMode = sport.getMethod("setSportMode", int.class);
        setZone = sport.getMethod("setTimezone", String.class);
        setDisplay = sport.getMethod("setDisplay", int.class);
        setSync = sport.getMethod("setSyncStatus", int.class);
        setMeta = sport.getMethod("setMetaData", String.class);
        setClient = sport.getMethod("setClientDataId", String.class);
        setVersion = sport.getMethod("setVersion", int.class);
        setData = sport.getMethod("setData", String.class);
        getStart = sport.getMethod("getStartTimestamp");
        getEnd = sport.getMethod("getEndTimestamp");
        getData = sport.getMethod("getData");
        getMode = sport.getMethod("getSportMode");
        getDevice = sport.getMethod("getDeviceUniqueId");
    }

    /**
     * Returns quietly with no account or no registered device, but throws while the host API is
     * unavailable. Errors inside store are logged per session and the loop goes on, while a failed
     * commit of the end marker throws out of the whole pass.
     */
    public final void write(Context app) {
        String account = host.publishedAccount;
        if (account == null || account.isBlank()) return;
        Object api = host.api();
        if (api == null) {
            throw new IllegalStateException("SPORT_IMPORT_NOT_READY");
        }
        BaseBundle device = OHealthDeviceHook.registeredSnapshot();
        if (device == null || device.getString("deviceId", "").isBlank()) return;
        String deviceId = device.getString("deviceId");
        String healthId = OHealthDeviceHook.healthId(deviceId);
        SharedPreferences prefs = app.getSharedPreferences("oplusband-sport-import", Context.MODE_PRIVATE);
        // Tracks are loaded once and scanned again for every session.
        List<HealthRecord> tracks = history(app, account, deviceId, "sport_track");
        for (HealthRecord session : history(app, account, deviceId, "sport_session")) {
            HealthRecord best = null;
            for (HealthRecord track : tracks) {
                // Strict comparisons mean a track that ends exactly when the session starts does
                // not overlap; on equal values the earlier track is kept.
                boolean overlap = track.startMs < session.endMs && track.endMs > session.startMs;
                if (overlap && (best == null || track.value.intValue() > best.value.intValue())) best = track;
            }
            // Field 6 of the best track holds its first point's timestamp. When
            // it lies a whole number of days (within six hours) away from the
            // session start, the session is shifted by those days.
            long trackDayStart = 0L;
            if (best != null) {
                String trackCsv = best.track;
                if (trackCsv != null) {
                    String[] parts = trackCsv.split(",");
                    // Fewer than seven fields or a non-numeric field leaves trackDayStart at 0,
                    // which disables the shift below.
                    if (parts.length >= 7) try {
                        trackDayStart = Long.parseLong(parts[6]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            HealthRecord corrected = session;
            if (trackDayStart > 0L) {
                long skew = trackDayStart - session.startMs;
                // Example: a skew of 90,000,000 ms rounds to 1 day, leaving 3,600,000 ms, which is
                // within six hours, so the session moves forward 86,400,000 ms. A skew of
                // 130,000,000 rounds to 2 days but leaves 42,800,000, so nothing moves; 40,000,000
                // rounds to 0 days.
                long days = Math.round(skew / (double) 86_400_000L);
                long shift = days * 86_400_000L;
                if (days != 0L && Math.abs(skew - shift) <= 21_600_000L) {
                    // Only start and end move; duration and every other field are copied
                    // unchanged.
                    corrected = new HealthRecord(
                            session.recordId, session.deviceId, session.kind,
                            session.startMs + shift, session.endMs + shift, session.value,
                            session.stage, session.revision, session.timezone, session.measurementMode,
                            session.complete, session.calories,
                            session.distance, session.moveAbout, session.reps, session.heart,
                            session.duration, session.bestPace, session.avgCadence, session.maxCadence,
                            session.track
                    );
                }
            }
            session = corrected;
            // Keys use the health id rather than the raw band id.
            String key = healthId + ':' + session.recordId;
            // key + ":end" holds the end time last handed to the store and is
            // committed before writing; key holds revision:trackLength:end:u9 of
            // the last confirmed import.
            long latestEnd = 0L;
            // A value stored under another type reads as absent instead of failing.
            try { latestEnd = prefs.getLong(key + ":end", 0L); } catch (ClassCastException ignored) {}
            String previous = "";
            try { previous = prefs.getString(key, ""); } catch (ClassCastException ignored) {}
            // The track length is part of the signature, so a longer or shorter track forces a
            // rewrite even at the same revision.
            int trackLength = best == null || best.track == null ? 0 : best.track.length();
            long end = session.endMs;
            String signature = session.revision + ":" + trackLength + ":";
            long writeEnd = end;
            // Example, revision 3, track length 120, end 5000: first run has no prior state, so
            // writeEnd is 5000 and next is "3:120:5000:u9". A later run with that confirmed key
            // parses 5000, finds it within end..end+19, and skips.
            boolean future = previous != null && previous.startsWith(signature) && previous.endsWith(":u9");
            if (future) try {
                writeEnd = Long.parseLong(previous.substring(signature.length(), previous.length() - 3));
                if (writeEnd < end || writeEnd - end >= 20) future = false;
            } catch (NumberFormatException | IndexOutOfBoundsException ignored) {
                future = false;
            }
            if (!future) {
                // After an unconfirmed or changed write the end marker is close to end, so each
                // retry moves one millisecond later, e.g. 5000 becomes 5001, capped at end+19. A
                // stale marker gives end+1 when a confirmed import exists, else end.
                if (latestEnd >= end && latestEnd - end < 20) writeEnd = Math.min(latestEnd + 1, end + 19);
                else writeEnd = previous == null || previous.isEmpty() ? end : end + 1;
            }
            String next = session.revision + ":" + trackLength + ":" + writeEnd + ":u9";
            // Nothing changed since the last confirmed import, so the store is left alone.
            if (next.equals(previous)) continue;
            // The attempted end is committed before touching the store, so the next pass sees it
            // even if this one dies midway.
            if (!prefs.edit().putLong(key + ":end", writeEnd).commit()) {
                throw new IllegalStateException("SPORT_IMPORT_MEMORY_FAILED");
            }
            try {
                String type = BandCatalog.watchForm(device.getString("modelId", ""))
                        ? "Watch" : "Band";
                // updating is true once any confirmed import exists for this key. store is given
                // the band id as source and the health id as the row's device id.
                if (!store(api, account, deviceId, healthId, type, session, best, writeEnd, !previous.isEmpty())) {
                    HookRuntime.log("OHEALTH_SPORT_UNCONFIRMED mode=" + session.value);
                } else if (!prefs.edit().putString(key, next).commit()) {
                    throw new IllegalStateException("SPORT_IMPORT_MEMORY_FAILED");
                }
            } catch (Exception error) {
                // This also catches the failed signature commit; the key stays unchanged so the
                // session is retried on the next pass.
                HookRuntime.log("OHEALTH_SPORT_FAIL " + error.getClass().getSimpleName());
            }
        }
    }

    /**
     * Returns true only when a row read back matches device, start, the given end and mode, and
     * holds GPS data when a track was supplied.
     */
    public final boolean store(Object api, String account, String source, String deviceId, String type, HealthRecord session, HealthRecord track, long end, boolean updating) throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException, JSONException {
        int mode = session.value.intValue();
        Object item = created.newInstance();
        setAccount.invoke(item, account);
        setDevice.invoke(item, deviceId);
        setType.invoke(item, type);
        setStart.invoke(item, session.startMs);
        // The row ends at the chosen write end, which may lie up to 19 ms after the session's own
        // end.
        setEnd.invoke(item, end);
        setMode.invoke(item, mode);
        setDisplay.invoke(item, 1);
        setSync.invoke(item, 0);
        // clientDataId is the record id alone, without the end time.
        setClient.invoke(item, session.recordId);
        var oplusZone = session.timezone;
        // Without a session timezone the object's default is left as it is.
        if (oplusZone != null) setZone.invoke(item, oplusZone);

        String pace = null;
        if (track != null && track.track != null) {
            String csv = track.track;
            // Only tracks in the five-field format yield a pace string; other tracks are still
            // stored as raw GPS below.
            if (csv.startsWith("5,")) {
                String[] parts = csv.split(",");
                // A five-field header follows the stride; each point then has
                // five fields: time, latitude, longitude, (unused), speed.
                int stride = 5;
                int start = 0;
                try { start = Integer.parseInt(parts[0]); } catch (NumberFormatException ignored) {}
                // The length check requires a whole number of five-field groups after the leading
                // field.
                if (start >= stride && (parts.length - 1) % stride == 0) {
                    // Calibrate the scale of the speed field against the speed
                    // implied by consecutive GPS fixes.
                    double[] ratios = new double[(parts.length - 1) / stride];
                    int ratioCount = 0;
                    // The bound makes sure the second point's fields up to index second+3 exist; a
                    // pair with an unparsable field is skipped.
                    for (int index = stride + 1; index + stride + 3 < parts.length; index += stride) try {
                        long firstTime = Long.parseLong(parts[index]);
                        double firstLatitude = Double.parseDouble(parts[index + 1]);
                        double firstLongitude = Double.parseDouble(parts[index + 2]);
                        double reported = Double.parseDouble(parts[index + 4]);
                        int second = index + stride;
                        long secondTime = Long.parseLong(parts[second]);
                        double secondLatitude = Double.parseDouble(parts[second + 1]);
                        double secondLongitude = Double.parseDouble(parts[second + 2]);
                        double seconds = (secondTime - firstTime) / 1000.0;
                        // Only fixes 0 to 5 s apart with a reported value of at least 0.5 are
                        // compared.
                        if (seconds <= 0 || seconds > 5 || reported < 0.5) continue;
                        double metersPerLatitude = 110_540;
                        // Flat-earth approximation: 110,540 m per degree of latitude and 111,320 m
                        // times the cosine of the mean latitude per degree of longitude.
                        double metersPerLongitude = 111_320 * Math.cos(Math.toRadians((firstLatitude + secondLatitude) / 2));
                        double distance = Math.hypot((secondLongitude - firstLongitude) * metersPerLongitude,
                                (secondLatitude - firstLatitude) * metersPerLatitude);
                        double speed = distance / seconds;
                        // Computed speeds outside 0.2..20 m/s are treated as GPS noise.
                        if (speed < 0.2 || speed > 20) continue;
                        ratios[ratioCount++] = reported / speed;
                    } catch (NumberFormatException ignored) {}
                    double accuracyScale = 1;
                    if (ratioCount >= 5) {
                        double[] sorted = Arrays.copyOf(ratios, ratioCount);
                        Arrays.sort(sorted);
                        double median = sorted[ratioCount / 2];
                        // Example: a median ratio of 10.2 gives log10 1.009, rounded to 1, so
                        // values are scaled by 0.1; a median of 98 gives 0.01. A median below 3
                        // keeps scale 1, as do fewer than five ratios.
                        if (!(median < 3)) accuracyScale = Math.pow(10, -Math.round(Math.log10(median)));
                    }
                    double[] paces = new double[(parts.length - 1) / stride];
                    int paceCount = 0;
                    for (int index = stride + 1; index + 4 < parts.length; index += stride) {
                        double accuracy = 0;
                        try { accuracy = Double.parseDouble(parts[index + 4]); } catch (NumberFormatException ignored) {}
                        accuracy *= accuracyScale;
                        if (accuracy > 0) paces[paceCount++] = accuracy;
                    }
                    if (paceCount >= 2) {
                        double[] sorted = Arrays.copyOf(paces, paceCount);
                        Arrays.sort(sorted);
                        // Example: a median speed of 2.5 m/s gives a ceiling of 10 m/s; slow
                        // sessions still get at least 6.
                        double baseline = Math.max(sorted[paceCount / 2] * 4, 6);
                        // The pace string is "2,0,0" followed by pairs of point time and seconds
                        // per kilometre.
                        StringBuilder builder = new StringBuilder("2,0,0");
                        int kept = 0;
                        for (int index = stride + 1; index + 4 < parts.length; index += stride) {
                            double accuracy = 0;
                            try { accuracy = Double.parseDouble(parts[index + 4]); } catch (NumberFormatException ignored) {}
                            accuracy *= accuracyScale;
                            if (accuracy < 0.3 || accuracy > baseline) continue;
                            // Example: 3 m/s gives round(333.3) = 333 s/km; 0.3 m/s gives 3333.
                            int seconds = (int) Math.round(1000 / accuracy);
                            if (seconds < 30 || seconds > 7200) continue;
                            builder.append(',').append(parts[index]).append(',').append(seconds);
                            kept++;
                        }
                        // A single kept point yields no pace string.
                        if (kept >= 2) pace = builder.toString();
                    }
                }
            }
        }
        boolean hasTrack = track != null;

        // Store the sport's display name alongside its mode.
        JSONObject meta = new JSONObject();
        meta.put("sportMode", mode);
        // Modes outside this list get the generic name.
        meta.put("sportName", switch (mode) {
            case 1   -> "健走";
            case 2   -> "户外跑步";
            case 3   -> "户外骑行";
            case 7   -> "泳池游泳";
            case 809 -> "开放水域游泳";
            case 10  -> "室内跑步";
            case 506 -> "徒步";
            case 35  -> "自由活动";
            case 36  -> "登山";
            case 908 -> "跳绳";
            case 19  -> "室内健走";
            case 37  -> "越野跑";
            default  -> "运动";
        });
        // Example: without a reported duration, a 90,500 ms session counts as 90 s; anything under
        // a second counts as 1.
        long durationSec = session.duration != null
                ? session.duration
                : Math.max(1L, (session.endMs - session.startMs) / 1000L);
        meta.put("totalTime", durationSec * 1000L);
        // Calories are multiplied by 1000 before storing.
        if (session.calories != null) meta.put("totalCalories", session.calories * 1000L);
        if (session.distance != null) meta.put("totalDistance", session.distance);
        if (session.reps != null) meta.put("totalSteps", session.reps);
        if (session.heart != null) meta.put("avgHeartRate", session.heart);
        if (session.avgCadence != null) meta.put("avgStepRate", session.avgCadence);
        if (session.maxCadence != null) meta.put("bestStepRate", session.maxCadence);
        // Cadence is also stored as a nested runExtra JSON string.
        if (session.avgCadence != null || session.maxCadence != null) {
            JSONObject runExtra = new JSONObject();
            if (session.avgCadence != null) runExtra.put("avgCadence", session.avgCadence);
            if (session.maxCadence != null) runExtra.put("maxCadence", session.maxCadence);
            meta.put("runExtra", runExtra.toString());
        }
        // Average pace in seconds per kilometre, kept only within 30..7200.
        if (session.distance != null && session.distance > 0) {
            // Example: 1800 s over a distance of 5000 gives 360.
            long sk = Math.round(durationSec * 1000.0 / session.distance);
            if (sk >= 30 && sk <= 7200) meta.put("avgPace", sk);
        }
        // A reported best pace wins; otherwise take the fastest pace of at
        // least 30 s/km from the derived pace string.
        Integer bestPace = session.bestPace;
        if (bestPace == null && pace != null && pace.startsWith("2,")) {
            String[] values = pace.split(",");
            int bestValue = Integer.MAX_VALUE;
            // Index 4 is the first seconds value, after the three header fields and the first
            // time; one unparsable value discards the whole search.
            for (int index = 4; index < values.length; index += 2) {
                try {
                    int candidate = Integer.parseInt(values[index]);
                    if (candidate >= 30 && candidate < bestValue) bestValue = candidate;
                } catch (NumberFormatException ignored) {
                    bestValue = Integer.MAX_VALUE;
                    break;
                }
            }
            if (bestValue != Integer.MAX_VALUE) bestPace = bestValue;
        }
        if (bestPace != null) meta.put("bestPace", bestPace);
        if (hasTrack) meta.put("hasTrackPoint", true);
        setMeta.invoke(item, meta.toString());

        if (track != null) {
            // Version 2 and the data payload are set only when a track was paired, even if no pace
            // was derived.
            setVersion.invoke(item, 2);
            JSONObject data = new JSONObject()
                    .put("gps", track.track);
            if (pace != null) data.put("pace", pace);
            setData.invoke(item, data.toString());
        }

        if (updating) {
            // Old rows are removed under both the health id and the raw band id, over the
            // session's own end and, when it differs, over the shifted end minus one; delete
            // failures are ignored so the insert still runs.
            List<String> devices = source.equals(deviceId)
                    ? List.of(deviceId) : List.of(deviceId, source);
            for (String item_device : devices) {
                try {
                    host.deleteSport(mode, session.startMs, session.endMs, api, account, item_device);
                } catch (Exception ignored) {}
                if (end != session.endMs) {
                    try {
                        host.deleteSport(mode, session.startMs, end - 1, api, account, item_device);
                    } catch (Exception ignored) {}
                }
            }
        }
        // Rows go in as type 1004, the same type queried back below.
        host.insertRows(api, 1004, List.of(item));
        // Confirm the row was stored with this device, interval and mode.
        for (Object stored : host.readRows(api, account, 1004,
                deviceId, session.startMs, end, 0, false, 0)) {
            if (deviceId.equals(getDevice.invoke(stored))
                    && ((Number) getStart.invoke(stored)).longValue() == session.startMs
                    && ((Number) getEnd.invoke(stored)).longValue() == end
                    && ((Number) getMode.invoke(stored)).intValue() == mode) {
                if (track != null) {
                    Object payload = getData.invoke(stored);
                    // The first row matching device, interval and mode decides; without a GPS
                    // payload the import counts as unconfirmed.
                    if (!(payload instanceof String) || !((String) payload).contains("gps")) return false;
                }
                HookRuntime.log("OHEALTH_SPORT mode=" + mode
                        + " pace=" + (pace == null ? 0 : Math.max(0, (pace.split(",").length - 3) / 2))
                        + " best=" + (session.bestPace == null ? 0 : session.bestPace.intValue()));
                return true;
            }
        }
        // No matching row was read back, so write logs the session as unconfirmed and keeps the
        // old signature.
        return false;
    }

    /**
     * Pages through the provider, passing the last recordId as "after"; a page of fewer than 200
     * rows ends the loop, while a full page triggers another query.
     */
    public static ArrayList<HealthRecord> history(
            Context context, String account, String device, String type
    ) {
        ArrayList<HealthRecord> records = new ArrayList<>();
        String cursor = null;
        while (true) {
            Uri uri = cursor == null ? HealthQueueProvider.RECORDS_URI
                    : HealthQueueProvider.RECORDS_URI.buildUpon()
                    .appendQueryParameter("after", cursor).build();
            int count = 0;
            try (Cursor rows = context.getContentResolver().query(
                    uri, COLUMNS,
                    "account=? AND deviceId=? AND kind=? AND startMs<? AND endMs>?",
                    new String[]{account, device, type,
                            Long.toString(Long.MAX_VALUE), "0"}, null
            )) {
                // A null cursor from the resolver aborts the whole import pass.
                if (rows == null) throw new IllegalStateException("SPORT_HISTORY_UNAVAILABLE");
                while (rows.moveToNext()) {
                    records.add(HealthRecord.fromJson(new JSONObject(rows.getString(2))));
                    cursor = rows.getString(0);
                    count++;
                }
            } catch (JSONException error) {
                // rethrow always throws; writing throw here only lets the method end at this point
                // without a return value.
                throw rethrow(error);
            }
            if (count < 200) return records;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original JSONException propagates
        // unchanged while callers need not declare it.
        throw (T) thrown;
    }
}
