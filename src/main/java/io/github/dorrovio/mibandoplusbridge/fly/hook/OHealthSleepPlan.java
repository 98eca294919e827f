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
 * The band's nights for OHealth: the queue's sleep fragments (at most 30 min apart) and the
 * stages within them form nights; a complete night with a record the account has not receipted at
 * its revision becomes one sleep row (bedtime, wake, stages) replacing the band's rows in its span.
 */
public final class OHealthSleepPlan {
    /** The longest gap between two fragments of one night. */
    static final long GAP_MS = 30 * 60_000L;
    public final OHealthHealthImportHook hook;

    public OHealthSleepPlan(OHealthHealthImportHook hook) {
        this.hook = hook;
    }

    /** A night: its span, its sleep fragments (snapshots) and all its records, stages included. */
    public record Night(long bedtimeMs, long wakeMs, List<HealthRecord> snapshots, List<HealthRecord> records) {
    }

    public static List<Night> nights(List<HealthRecord> records) {
        List<HealthRecord> sorted = new ArrayList<>(records);
        sorted.sort(Comparator.comparingLong(record -> record.startMs));
        List<Night> nights = new ArrayList<>();
        for (HealthRecord record : sorted) {
            if (!"sleep".equals(record.kind)) continue;
            Night last = nights.isEmpty() ? null : nights.get(nights.size() - 1);
            if (last != null && record.startMs - last.wakeMs <= GAP_MS) {
                last.snapshots.add(record);
                nights.set(nights.size() - 1, new Night(last.bedtimeMs, Math.max(last.wakeMs, record.endMs),
                        last.snapshots, last.records));
            } else {
                nights.add(new Night(record.startMs, record.endMs, new ArrayList<>(List.of(record)), new ArrayList<>()));
            }
        }
        for (Night night : nights) {
            for (HealthRecord record : sorted) {
                if (record.startMs >= night.bedtimeMs && record.startMs < night.wakeMs
                        || night.snapshots.contains(record)) night.records.add(record);
            }
        }
        return nights;
    }

    public void write(Context app) throws Exception {
        String account = hook.host.publishedAccount;
        Object api = hook.host.api();
        if (api == null) throw new IllegalStateException("SLEEP_IMPORT_NOT_READY");
        BaseBundle band = OHealthDeviceHook.registeredSnapshot();
        if (band == null) return;
        String deviceId = band.getString("deviceId", "");
        String healthId = OHealthDeviceHook.healthId(deviceId);
        List<HealthRecord> records = new ArrayList<>();
        Map<String, Long> receipts = new HashMap<>();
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
            if (!night.snapshots.get(night.snapshots.size() - 1).complete) continue;
            boolean pending = false;
            for (HealthRecord record : night.records) pending |= receipts.get(record.recordId) != record.revision;
            if (!pending) continue;
            JSONArray stages = new JSONArray();
            int asleepMs = 0;
            for (HealthRecord record : night.records) {
                if (!"sleep_stage".equals(record.kind)) continue;
                stages.put(new JSONObject().put("start", record.startMs).put("end", record.endMs).put("stage", record.stage));
                if (record.stage != null && record.stage != 0) asleepMs += (int) (record.endMs - record.startMs);
            }
            HealthRecord first = night.snapshots.get(0);
            hook.host.deleteRows(api, 1001, account, healthId, 0, night.bedtimeMs, night.wakeMs);
            hook.host.insertRows(api, 1001, List.of(hook.row(account, healthId, night.bedtimeMs, night.wakeMs,
                    first.recordId, first.timezone, asleepMs / 60_000, new JSONObject().put("stages", stages).toString())));
            if (!readBack(api, account, healthId, night)) {
                HookRuntime.log("OHEALTH_SLEEP_UNCONFIRMED");
                continue;
            }
            hook.ack(account, night.records);
            HookRuntime.log("OHEALTH_SLEEP snapshots=" + night.snapshots.size() + " stages=" + stages.length());
        }
    }

    /** The host's store holds the night's row. */
    private boolean readBack(Object api, String account, String healthId, Night night) throws Exception {
        for (Object row : hook.host.readRows(api, account, 1001, healthId, night.bedtimeMs, night.wakeMs, 0, false, 0)) {
            if (((Number) row.getClass().getMethod("getStartTimestamp").invoke(row)).longValue() == night.bedtimeMs
                    && ((Number) row.getClass().getMethod("getEndTimestamp").invoke(row)).longValue() == night.wakeMs) {
                return true;
            }
        }
        return false;
    }
}
