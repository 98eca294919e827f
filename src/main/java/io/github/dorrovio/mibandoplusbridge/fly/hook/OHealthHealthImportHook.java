package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.util.Log;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;
import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.integration.HealthQueueProvider;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyFlow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The import in OHealth: the band's records in the app's health queue become OHealth's sleep,
 * step and sport rows, written through its data API under the signed-in account. Passes run on
 * {@link #worker}; {@link #trigger} coalesces what asks for one (sign-in, the API, queue changes).
 */
public final class OHealthHealthImportHook {
    static final String ACCOUNT = "com.heytap.health.account.sdk.AccountSdk";
    /** The hooked host methods by $MethodHook kind (0 to 6). */
    static final String[][] TARGETS = {
            {ACCOUNT, "getSsoid"}, {ACCOUNT, "setTourist"}, {ACCOUNT, "init"},
            {OHealthHealthImportHook$HostContract.API, "get"}, {ACCOUNT, "expire"}, {ACCOUNT, "onAccountInfo"},
            {ACCOUNT, "setSsoid"},
    };
    public Context context;
    public OHealthHealthImportHook$HostContract host;
    public final OHealthHealthImportHook$ImportTrigger trigger = new OHealthHealthImportHook$ImportTrigger();
    public Handler worker;
    public final OHealthHealthImportHook$Task work = new OHealthHealthImportHook$Task((byte) 0);
    public final AtomicReference<Object> observedApi = new AtomicReference<>();
    public volatile long retryAfter;
    public OHealthSleepPlan sleep;
    public OHealthStepWriter steps;
    /** Null when the host has no OneTimeSport. */
    public OHealthSportWriter sports;
    public boolean stressZerosCleared;
    public volatile String lastFailure;
    public AtomicBoolean accountInitializing;
    public AtomicBoolean accountInitialized;

    /** Hooks the account SDK and the data API, observes the queue and the card; kept as carried "import". */
    public static OHealthHealthImportHook install(ClassLoader loader, Context context) throws ReflectiveOperationException {
        OHealthHealthImportHook hook = new OHealthHealthImportHook();
        hook.context = context;
        hook.host = new OHealthHealthImportHook$HostContract(loader);
        hook.work.owner = hook;
        hook.worker = new Handler(HookRuntime.thread("OHealthHealthImport").getLooper());
        hook.sleep = new OHealthSleepPlan(hook);
        hook.steps = new OHealthStepWriter(hook);
        try {
            hook.sports = new OHealthSportWriter(hook.host);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            HookRuntime.log("OHEALTH_SPORT_UNAVAILABLE");
        }
        try {
            Class<?> account = Class.forName(ACCOUNT, false, loader);
            hook.accountInitializing = (AtomicBoolean) account.getField("initializing").get(null);
            hook.accountInitialized = (AtomicBoolean) account.getField("initialized").get(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            HookRuntime.log("OHEALTH_ACCOUNT_STATE_UNAVAILABLE");
        }
        for (int kind = 0; kind < TARGETS.length; kind++) {
            OHealthHealthImportHook$MethodHook method = new OHealthHealthImportHook$MethodHook((byte) kind);
            method.owner = hook;
            String[] target = TARGETS[kind];
            OHealthDeviceHook.attempt("OHEALTH_IMPORT_HOOK_UNAVAILABLE " + target[1], () -> XposedHelpers.hookAllMethods(
                    XposedHelpers.findClass(loader, target[0]), target[1], method));
        }
        Uri[] observed = {HealthQueueProvider.STEP_AUDIT_URI, HealthQueueProvider.URI, HealthQueueProvider.RECORDS_URI,
                DeviceCardProvider.URI};
        for (int kind = 0; kind < observed.length; kind++) {
            HookRuntime.observe(context.getContentResolver(), observed[kind], false,
                    new OHealthHealthImportHook$Observer(hook, (byte) kind));
        }
        HookRuntime.carry(hook, "import");
        return hook;
    }

    /** Asks for a pass; a burst of asks gives one. */
    public void request() {
        if (trigger.request()) worker.post(work);
    }

    /** The host's account as it becomes known; a new usable one asks a pass. */
    public void publishAccount(String ssoid) {
        if (!usableAccount(ssoid)) return;
        String previous = host.publishedAccount;
        host.publishedAccount = ssoid;
        if (!ssoid.equals(previous)) request();
    }

    public static boolean usableAccount(String ssoid) {
        return ssoid != null && !ssoid.isBlank();
    }

    /** The host's account SDK still has a signed-in account. */
    public boolean accountStillSigned() {
        try {
            return usableAccount((String) Class.forName(ACCOUNT, false, host.loader).getMethod("getSsoid").invoke(null));
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    /** Takes the host's account when none is published; retries the SDK's init while it has none. */
    public void ensureAccount() throws ReflectiveOperationException {
        if (usableAccount(host.publishedAccount)) return;
        Class<?> account = Class.forName(ACCOUNT, false, host.loader);
        if (!Boolean.TRUE.equals(account.getMethod("isInitialized").invoke(null))) {
            OHealthHealthImportHook$Task init = new OHealthHealthImportHook$Task((byte) 1);
            init.owner = this;
            init.run();
        }
        String ssoid = (String) account.getMethod("getSsoid").invoke(null);
        if (usableAccount(ssoid)) host.publishedAccount = ssoid;
    }

    /** Undoes a fall to tourist mode while the published account is the one signed in. */
    public void restoreSystemAccount() {
        String published = host.publishedAccount;
        if (!usableAccount(published) || accountStillSigned()) return;
        try {
            Class.forName(ACCOUNT, false, host.loader).getMethod("setSsoid", String.class).invoke(null, published);
            HookRuntime.log("OHEALTH_ACCOUNT_RESTORED");
        } catch (ReflectiveOperationException | LinkageError e) {
            HookRuntime.log("OHEALTH_ACCOUNT_RESTORE_FAILED " + e);
        }
    }

    public Context application() {
        Context app = context == null ? null : context.getApplicationContext();
        return app != null ? app : context;
    }

    /** An error another pass may get past: an interrupt, a host timeout, a store not ready yet. */
    public static boolean transientImport(Throwable t) {
        for (Throwable e = t; e != null; e = e.getCause()) {
            String message = String.valueOf(e.getMessage());
            if (e instanceof InterruptedException || e instanceof TimeoutException
                    || message.endsWith("_NOT_READY") || message.endsWith("_UNAVAILABLE")) return true;
        }
        return false;
    }

    public void logImportFailure(Throwable t) {
        lastFailure = t.getClass().getSimpleName() + ": " + t.getMessage();
        HookRuntime.write(Log.WARN, "OHEALTH_IMPORT_FAILED " + lastFailure, null);
        OHealthDeviceHook.traceLine(context, "OHEALTH_IMPORT_FAILED " + lastFailure);
    }

    /** Deletes the band's stress rows of value 0 (nothing measured); true once none remain. */
    public boolean clearUnmeasuredStress() throws ReflectiveOperationException, InterruptedException {
        Object api = host.api();
        String device = bandHealthId();
        if (api == null || device == null) return false;
        String account = host.publishedAccount;
        for (int pass = 0; ; pass++) {
            int zeros = 0;
            for (Object row : host.readRows(api, account, 1005, device, 0L, Long.MAX_VALUE, 0, false, 0)) {
                if (((Number) row.getClass().getMethod("getValue").invoke(row)).intValue() != 0) continue;
                zeros++;
                if (pass == 0) host.deleteRows(api, 1005, account, device, 0,
                        ((Number) row.getClass().getMethod("getStartTimestamp").invoke(row)).longValue(),
                        ((Number) row.getClass().getMethod("getEndTimestamp").invoke(row)).longValue());
            }
            if (pass > 0 || zeros == 0) return zeros == 0;
        }
    }

    /** Writes the queue's pending steps as the band's step rows, acknowledging each page. */
    public void drain() throws ReflectiveOperationException, InterruptedException, JSONException {
        Object api = host.api();
        String account = host.publishedAccount;
        BaseBundle band = OHealthDeviceHook.registeredSnapshot();
        if (api == null || band == null) return;
        String deviceId = band.getString("deviceId", "");
        String healthId = OHealthDeviceHook.healthId(deviceId);
        String after = null;
        for (LinkedHashMap<HealthRecord, Long> page; !(page = page(context, account, deviceId, "steps", after)).isEmpty(); ) {
            List<Object> rows = new ArrayList<>();
            List<HealthRecord> written = new ArrayList<>();
            for (var entry : page.entrySet()) {
                HealthRecord record = entry.getKey();
                after = record.recordId;
                if (entry.getValue() == record.revision) continue;
                host.deleteRows(api, 1002, account, healthId, 0, record.startMs, record.endMs);
                rows.add(row(account, healthId, record.startMs, record.endMs, record.recordId, record.timezone,
                        record.value == null ? 0 : record.value, null));
                written.add(record);
            }
            if (rows.isEmpty()) continue;
            host.insertRows(api, 1002, rows);
            ack(account, written);
        }
    }

    /** Fetches the band snapshot again and asks OHealth's home to reload. */
    public void publishCard() {
        OHealthDeviceHook.fetch();
        OHealthHomeMetricHook.requestReload();
    }

    /** The band's device id as OHealth's rows carry it; null without a registered band. */
    String bandHealthId() {
        BaseBundle band = OHealthDeviceHook.registeredSnapshot();
        return band == null ? null : OHealthDeviceHook.healthId(band.getString("deviceId", ""));
    }

    /** A host data row of the band for start..end. */
    Object row(String account, String healthId, long start, long end, String clientId, String zone, int value,
            String data) throws ReflectiveOperationException {
        Class<?> type = Class.forName("com.heytap.databaseengine.model.DataRecord", false, host.loader);
        Object row = type.getConstructor().newInstance();
        type.getMethod("setSsoid", String.class).invoke(row, account);
        type.getMethod("setDeviceUniqueId", String.class).invoke(row, healthId);
        type.getMethod("setStartTimestamp", long.class).invoke(row, start);
        type.getMethod("setEndTimestamp", long.class).invoke(row, end);
        type.getMethod("setValue", int.class).invoke(row, value);
        type.getMethod("setClientDataId", String.class).invoke(row, clientId);
        if (zone != null) type.getMethod("setTimezone", String.class).invoke(row, zone);
        if (data != null) type.getMethod("setData", String.class).invoke(row, data);
        return row;
    }

    /** Receipts the records at their revisions. */
    int ack(String account, List<HealthRecord> records) {
        String[] ids = new String[records.size()];
        int[] revisions = new int[records.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = records.get(i).recordId;
            revisions[i] = (int) records.get(i).revision;
        }
        return new NotifyFlow(this).ackBatch(account, ids, revisions);
    }

    /** One page (200) of the device's queued records of the kind after recordId after, each with the reader's receipt revision. */
    static LinkedHashMap<HealthRecord, Long> page(Context context, String account, String device, String kind, String after)
            throws JSONException {
        Uri uri = after == null ? HealthQueueProvider.RECORDS_URI
                : HealthQueueProvider.RECORDS_URI.buildUpon().appendQueryParameter("after", after).build();
        LinkedHashMap<HealthRecord, Long> records = new LinkedHashMap<>();
        try (Cursor rows = context.getContentResolver().query(uri, new String[] {"record", "acknowledged"},
                "account=? AND deviceId=? AND kind=?", new String[] {account, device, kind}, null)) {
            if (rows == null) throw new IllegalStateException("HEALTH_QUEUE_UNAVAILABLE");
            while (rows.moveToNext()) records.put(HealthRecord.fromJson(new JSONObject(rows.getString(0))), rows.getLong(1));
        }
        return records;
    }
}
