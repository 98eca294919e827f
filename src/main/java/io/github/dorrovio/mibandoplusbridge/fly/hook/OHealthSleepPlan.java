/*
 * Once the import has the host API and a registered band, write pages through both the "sleep" and
 * "sleep_stage" queue records for the published account, and nights() groups them. Each complete,
 * unreceipted night is then deleted and reinserted as one type 1001 row through the hook's host
 * and row builder. readBack checks that the row is there before hook.ack receipts its records. A
 * missing API throws an error ending in _NOT_READY, which transientImport counts as one a later
 * pass may get past.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.os.BaseBundle;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups the band's sleep records into nights for OHealth's sleep import: a complete night with a
 * record (its sleep records and the stages within it) the account has not receipted at its revision
 * becomes one sleep row (bedtime, wake, stages) replacing the band's rows in its span.
 */
public final class OHealthSleepPlan {
    /** The longest gap after a night's end at which the next sleep record still joins it. */
    private static final long JOIN_GAP_MS = 30 * 60_000L;

    public final OHealthHealthImportHook hook;

    public OHealthSleepPlan(OHealthHealthImportHook hook) {
        this.hook = hook;
    }

    /** One night: its span, how many sleep records the band sent it in, and those records. */
    public record Night(long bedtimeMs, long wakeMs, int snapshots, List<HealthRecord> records) {
    }

    /** The {@code sleep} records by start, each next one joining the night while it starts at most 30 min after its end. */
    public static List<Night> nights(List<HealthRecord> records) {
        ArrayList<HealthRecord> sleep = new ArrayList<>();
        for (HealthRecord record : records) {
            if ("sleep".equals(record.kind)) sleep.add(record);
        }
        sleep.sort(Comparator.comparingLong(record -> record.startMs));
        ArrayList<Night> nights = new ArrayList<>();
        ArrayList<HealthRecord> current = new ArrayList<>();
        // These hold the open night's span and are only read while current is non-empty.
        long bedtime = 0, wake = 0;
        for (HealthRecord record : sleep) {
            // The gap is measured from the latest end so far, so a record lying inside the night
            // never splits it. For example, with wake 02:00, a record starting 02:30 joins, while
            // one starting 02:31 opens a new night.
            if (!current.isEmpty() && record.startMs - wake > JOIN_GAP_MS) {
                nights.add(new Night(bedtime, wake, current.size(), List.copyOf(current)));
                current.clear();
            }
            if (current.isEmpty()) {
                bedtime = record.startMs;
                wake = record.endMs;
            }
            current.add(record);
            wake = Math.max(wake, record.endMs);
        }
        // The last open night is flushed here, and an input without sleep records gives an empty
        // list.
        if (!current.isEmpty()) nights.add(new Night(bedtime, wake, current.size(), List.copyOf(current)));
        return nights;
    }

    public void write(Context app) throws Exception {
        String account = hook.host.publishedAccount;
        Object api = hook.host.api();
        if (api == null) throw new IllegalStateException("SLEEP_IMPORT_NOT_READY");
        BaseBundle band = OHealthDeviceHook.registeredSnapshot();
        // Without a registered band, nothing is written and no error is raised.
        if (band == null) return;
        String deviceId = band.getString("deviceId", "");
        String healthId = OHealthDeviceHook.healthId(deviceId);
        List<HealthRecord> records = new ArrayList<>();
        Map<String, Long> receipts = new HashMap<>();
        // after restarts for each kind, and receipts maps each recordId to the revision the
        // account acknowledged.
        for (String kind : List.of("sleep", "sleep_stage")) {
            String after = null;
            for (LinkedHashMap<HealthRecord, Long> page; !(page = OHealthHealthImportHook.page(app, account, deviceId, kind, after)).isEmpty(); ) {
                for (var entry : page.entrySet()) {
                    records.add(entry.getKey());
                    receipts.put(entry.getKey().recordId, entry.getValue());
                    after = entry.getKey().recordId;
                }
            }
        }
        for (Night night : nights(records)) {
            // A night whose latest-starting record is not complete may still grow, so it waits for
            // a later pass.
            if (!night.records.get(night.records.size() - 1).complete) continue;
            List<HealthRecord> written = new ArrayList<>(night.records);
            // Stages are taken from all records by their start, in [bedtime, wake), so a stage
            // that begins before bedtime is left out.
            for (HealthRecord record : records) {
                if ("sleep_stage".equals(record.kind) && record.startMs >= night.bedtimeMs && record.startMs < night.wakeMs) written.add(record);
            }
            boolean pending = false;
            // A night whose records are all receipted at their current revisions is skipped, so
            // reruns don't rewrite it.
            for (HealthRecord record : written) pending |= receipts.get(record.recordId) != record.revision;
            if (!pending) continue;
            JSONArray stages = new JSONArray();
            // Only stages with a non-null, non-zero stage count as asleep. For example, 90 min of
            // stage 1 plus 60 min of stage 0 gives 5,400,000 ms, which is written as value 90
            // minutes.
            int asleepMs = 0;
            for (HealthRecord record : written) {
                if (!"sleep_stage".equals(record.kind)) continue;
                stages.put(new JSONObject().put("start", record.startMs).put("end", record.endMs).put("stage", record.stage));
                if (record.stage != null && record.stage != 0) asleepMs += (int) (record.endMs - record.startMs);
            }
            // The earliest sleep record gives the row's client id and timezone.
            HealthRecord first = night.records.get(0);
            // Deleting the band's rows in the span first means an earlier, shorter write of this
            // night is replaced rather than duplicated.
            hook.host.deleteRows(api, 1001, account, healthId, 0, night.bedtimeMs, night.wakeMs);
            hook.host.insertRows(api, 1001, List.of(hook.row(account, healthId, night.bedtimeMs, night.wakeMs,
                    first.recordId, first.timezone, asleepMs / 60_000, new JSONObject().put("stages", stages).toString())));
            // An unconfirmed night is not receipted, so the next pass finds it pending and writes
            // it again.
            if (!readBack(api, account, healthId, night)) {
                HookRuntime.log("OHEALTH_SLEEP_UNCONFIRMED");
                continue;
            }
            hook.ack(account, written);
            HookRuntime.log("OHEALTH_SLEEP snapshots=" + night.snapshots + " stages=" + stages.length());
        }
    }

    /** The host's store holds the night's row. */
    private boolean readBack(Object api, String account, String healthId, Night night) throws Exception {
        // A row counts only if its start and end match the night's span exactly.
        for (Object row : hook.host.readRows(api, account, 1001, healthId, night.bedtimeMs, night.wakeMs, 0, false, 0)) {
            if (((Number) row.getClass().getMethod("getStartTimestamp").invoke(row)).longValue() == night.bedtimeMs
                    && ((Number) row.getClass().getMethod("getEndTimestamp").invoke(row)).longValue() == night.wakeMs) {
                return true;
            }
        }
        return false;
    }
}
