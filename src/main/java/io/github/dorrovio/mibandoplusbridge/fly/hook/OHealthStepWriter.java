/*
 * write sums the queued "steps" records per local day and reads OHealth's merged total (all
 * devices) and the band's own rows for each day. Days come out in ascending epoch-day order. For
 * each day whose totals differ, it sends a review to HealthQueueProvider's "stepAudit" call. Only
 * an approved answer replaces the band's type 1003 day row, and then "stepAuditComplete" is called
 * with the same extras.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateReview;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.integration.HealthQueueProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The band's day totals against OHealth's: each day whose band total differs from OHealth's merged
 * total is put to the user as a review (the app's step audit); once approved, the day total is
 * written as the band's day-total row and the review completed.
 */
public final class OHealthStepWriter {
    public final OHealthHealthImportHook hook;

    public OHealthStepWriter(OHealthHealthImportHook hook) {
        this.hook = hook;
    }

    public void write(Context app) throws Exception {
        String account = hook.host.publishedAccount;
        Object api = hook.host.api();
        if (api == null) throw new IllegalStateException("STEP_IMPORT_NOT_READY");
        BaseBundle band = OHealthDeviceHook.registeredSnapshot();
        if (band == null) return;
        String deviceId = band.getString("deviceId", "");
        String healthId = OHealthDeviceHook.healthId(deviceId);
        // epoch day -> {band steps, day start, day end} in the band's zone
        TreeMap<Long, long[]> days = new TreeMap<>();
        String after = null;
        for (LinkedHashMap<HealthRecord, Long> page; !(page = OHealthHealthImportHook.page(app, account, deviceId, "steps", after)).isEmpty(); ) {
            for (HealthRecord record : page.keySet()) {
                after = record.recordId;
                // A record is counted whole on the local date of its start, in its own zone or
                // UTC. For example, 120 steps starting at 23:50 +08:00 go to that day.
                ZoneId zone = record.timezone == null ? ZoneOffset.UTC : ZoneId.of(record.timezone);
                LocalDate date = Instant.ofEpochMilli(record.startMs).atZone(zone).toLocalDate();
                // The day's bounds come from the first record seen for that date; later records of
                // the same date keep them.
                long[] day = days.computeIfAbsent(date.toEpochDay(), key -> new long[] {0,
                        date.atStartOfDay(zone).toInstant().toEpochMilli(),
                        date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()});
                day[0] += record.value == null ? 0 : record.value;
            }
        }
        String accountHash = sha256(account);
        for (Map.Entry<Long, long[]> entry : days.entrySet()) {
            long[] day = entry.getValue();
            // Equal totals produce no review for that day.
            long merged = total(hook.host.readRows(api, account, 1002, null, day[1], day[2], 0, true, 0));
            if (merged == day[0]) continue;
            // merged minus bandRows is the part from other sources. For example, band 8000, merged
            // 9500 and band rows 7000 give 2500.
            long bandRows = total(hook.host.readRows(api, account, 1002, healthId, day[1], day[2], 0, false, 0));
            JSONObject request = new JSONObject().put("accountHash", accountHash).put("queuedDevice", deviceId)
                    .put("nativeDevice", healthId).put("date", entry.getKey()).put("daySteps", day[0]);
            StepAggregateReview review = new StepAggregateReview(accountHash, deviceId, healthId, entry.getKey(),
                    day[0], merged, merged - bandRows, sha256(request + "\u001f" + merged + "\u001f" + bandRows));
            Bundle extras = new Bundle();
            extras.putString("request", request.toString());
            extras.putString("review", review.toJson().toString());
            Bundle reported = app.getContentResolver().call(HealthQueueProvider.URI, "stepAudit", null, extras);
            // A day that is not approved is skipped and asked about again on later passes while
            // its totals still differ.
            if (reported == null || !reported.getBoolean("approved")) continue;
            // The row's client id is "steps-day:<deviceId>:<epochDay>", and deleting first keeps
            // one day-total row per span.
            hook.host.deleteRows(api, 1003, account, healthId, 0, day[1], day[2]);
            hook.host.insertRows(api, 1003, List.of(hook.row(account, healthId, day[1], day[2],
                    "steps-day:" + deviceId + ":" + entry.getKey(), null, (int) day[0], null)));
            // The review is completed only after the row has been inserted.
            app.getContentResolver().call(HealthQueueProvider.URI, "stepAuditComplete", null, extras);
            HookRuntime.log("OHEALTH_STEP_DAY_TOTAL date=" + entry.getKey() + " steps=" + day[0]);
        }
    }

    /**
     * Sums each row's getValue, read by reflection; an empty list gives 0.
     */
    private static long total(List<?> rows) throws ReflectiveOperationException {
        long sum = 0;
        for (Object row : rows) sum += ((Number) row.getClass().getMethod("getValue").invoke(row)).longValue();
        return sum;
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest of the UTF-8 bytes.
     */
    static String sha256(String text) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
