/*
 * End-to-end tests of the health import. The service syncs the band's history into the replay
 * queue. The OHealthHealthImportHook in the host process reads that queue through
 * HealthQueueProvider and writes rows into the health store, and receipts mark each record as
 * delivered for the account. start builds that chain in order, adds one zero-valued row of type
 * 1005 for the band, starts the module, signs the account in and waits for the hook to settle. The
 * tests check what landed, that a second pass adds nothing, and that a phone-counted day holds its
 * total back until it is approved in StepAggregateAuditStore.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.heytap.databaseengine.HealthDataApi;
import com.heytap.health.account.sdk.AccountInfo;
import com.heytap.health.account.sdk.AccountSdk;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateAuditStore;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.integration.HealthQueueProvider;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.HistoryStart;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.lsposed.LSPosedHost.call;

/** The health import, band → service → replay → queue → module in the stand-in OHealth → OHealth's store. */
@RunWith(RobolectricTestRunner.class)
public class HealthImportJobsTest {
    /**
     * The ssoid carried by store rows and receipts; its SHA-256 hash keys the step audit entries.
     */
    static final String ACCOUNT = "ssoid-1";
    private final ServiceHarness link = new ServiceHarness();
    private SQLiteDatabase queue;
    private SQLiteDatabase store;
    private OHealthHealthImportHook hook;

    @Before
    public void start() throws Exception {
        link.registerBand();
        // a fresh provider over this test's files (Robolectric keeps the manifest's from an earlier test)
        Robolectric.setupContentProvider(HealthQueueProvider.class, HealthQueueProvider.URI.getAuthority());
        LocalPrefs.Editor band = LocalPrefs.open(link.app, "band-state").edit();
        // put takes the value first: the device id becomes "band-1", which the audit entries are
        // filed under.
        band.put("band-1", "deviceId");
        band.commit();
        new BandStateRepository(link.app).registerDevice();
        HistoryStart.serve(link);
        BandLiveService.start(link.app);
        BandLiveService service = link.awaitSession();
        HistoryStart.sync(link, service);
        queue = service.healthReplay.records.getReadableDatabase();
        store = HealthDataApi.get(link.app).db;
        // OHealth holds rows of nothing measured for the band's stress
        ContentValues zero = new ContentValues();
        // A one-minute row from 1 000 to 61 000 ms with value 0 for the band; after the import, no
        // type 1005 rows remain.
        zero.put("type", 1005);
        zero.put("ssoid", ACCOUNT);
        zero.put("device", ServiceHarness.MAC);
        zero.put("value", 0);
        zero.put("start_ms", 1_000L);
        zero.put("end_ms", 61_000L);
        store.insert("health_data", null, zero);
        AccountSdk.reset();
        ModuleHarness.start(link.app, "com.heytap.health");
        // The module registers its import hook under "import" when it starts, so the hook can be
        // read here only after ModuleHarness.start.
        hook = (OHealthHealthImportHook) HookRuntime.carried.get("import");
        // Signing in with ACCOUNT gives the ssoid that the imported rows and their receipts are
        // checked against.
        call(AccountSdk.class, "init", link.app);
        call(AccountSdk.class, "onAccountInfo", new AccountInfo(ACCOUNT, null));
        settled(hook);
    }

    @After
    public void close() {
        link.close();
    }

    /** Waits until no pass is asked for or running, and the last one failed nowhere. */
    static void settled(OHealthHealthImportHook hook) throws Exception {
        ServiceHarness.await(() -> {
            // Reads scheduled and running under the trigger's lock, and also requires no pending
            // message 0 and an idle worker queue; polls for up to 20 000 ms, then requires
            // lastFailure to be null.
            synchronized (hook.trigger) {
                return !hook.trigger.scheduled && !hook.trigger.running && !hook.worker.hasMessages(0)
                        && hook.worker.getLooper().getQueue().isIdle();
            }
        }, 20_000);
        assertNull(hook.lastFailure);
    }

    /**
     * Returns the first column of the first row as an int; it serves COUNT, MIN and value queries
     * alike.
     */
    private int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * A receipt counts only when it matches the record's current revision and this account, so
     * receipts for older revisions do not count.
     */
    private int receipted(String kind) {
        return count(queue, "SELECT COUNT(*) FROM records r JOIN receipts c ON c.recordId=r.recordId AND"
                + " c.revision=r.revision AND c.account=? WHERE r.kind=?", ACCOUNT, kind);
    }

    @Test
    public void aNightStepsAndARunLandInOHealthOnce() throws Exception {
        String device = ServiceHarness.MAC;
        // Exactly one type=1001 row for the band; its data JSON holds 8 stages and its value is
        // 470.
        assertEquals(1, count(store, "SELECT COUNT(*) FROM health_data WHERE type=1001 AND device=?", device));
        try (Cursor night = store.rawQuery("SELECT data, value FROM health_data WHERE type=1001", null)) {
            night.moveToFirst();
            assertEquals(8, new JSONObject(night.getString(0)).getJSONArray("stages").length());
            assertEquals(470, night.getInt(1));
        }
        // Every sleep and sleep_stage record in the queue has a current receipt.
        assertEquals(count(queue, "SELECT COUNT(*) FROM records WHERE kind IN ('sleep', 'sleep_stage')"),
                receipted("sleep") + receipted("sleep_stage"));
        int steps = count(queue, "SELECT COUNT(*) FROM records WHERE kind='steps'");
        assertTrue(steps > 200);
        assertEquals(steps, receipted("steps"));
        // More than 200 step records, every one receipted and every one matched by exactly one
        // type 1002 row for the band.
        assertEquals(steps, count(store, "SELECT COUNT(*) FROM health_data WHERE type=1002 AND device=?", device));
        assertEquals(0, count(store, "SELECT COUNT(*) FROM health_data WHERE type=1005"));
        try (Cursor run = store.rawQuery("SELECT meta, data FROM health_data WHERE type=1004", null)) {
            // A single type 1004 row whose meta and data JSON carry the distance, the track-point
            // flag and the gps and pace strings.
            assertEquals(1, run.getCount());
            run.moveToFirst();
            JSONObject meta = new JSONObject(run.getString(0));
            assertEquals(5200, meta.getInt("totalDistance"));
            assertTrue(meta.getBoolean("hasTrackPoint"));
            JSONObject data = new JSONObject(run.getString(1));
            assertTrue(data.getString("gps").startsWith("5,"));
            assertTrue(data.getString("pace").startsWith("2,0,0,"));
        }
        // A second import pass leaves the 1004 and 1001 counts at one, so repeated passes add no
        // duplicate rows.
        hook.request();
        settled(hook);
        assertEquals(1, count(store, "SELECT COUNT(*) FROM health_data WHERE type=1004"));
        assertEquals(1, count(store, "SELECT COUNT(*) FROM health_data WHERE type=1001"));
    }

    @Test
    public void aDifferingDayTotalWaitsForApproval() throws Exception {
        String hash = OHealthStepWriter.sha256(ACCOUNT);
        // Before a differing day total exists, there is no audit entry for this account hash and
        // device.
        assertTrue(new StepAggregateAuditStore(link.app).entries(hash, "band-1").isEmpty());
        // the phone counted steps of its own that day
        long start = count(store, "SELECT MIN(start_ms) / 1000 FROM health_data WHERE type=1002") * 1000L;
        // A one-minute phone row of 1500 steps at the same start as the first band step row makes
        // the day's total differ.
        ContentValues phone = new ContentValues();
        phone.put("type", 1002);
        phone.put("ssoid", ACCOUNT);
        phone.put("device", "phone");
        phone.put("value", 1500);
        phone.put("start_ms", start);
        phone.put("end_ms", start + 60_000);
        store.insert("health_data", null, phone);
        hook.request();
        settled(hook);
        List<StepAggregateAuditStore.Entry> reviews = new StepAggregateAuditStore(link.app).entries(hash, "band-1");
        // One review is kept; no type 1003 row is written yet, and its combined total is the
        // band's expected steps plus the phone's 1500.
        assertEquals(1, reviews.size());
        assertEquals(hash, LocalPrefs.open(link.app, "health-import").getString("accountHash", ""));
        assertEquals(0, count(store, "SELECT COUNT(*) FROM health_data WHERE type=1003"));
        long bandSteps = reviews.get(0).review().expectedSteps;
        assertEquals(bandSteps + 1500, reviews.get(0).review().combinedSteps);

        // Approval is given by the review's fingerprint; notifyChange on STEP_AUDIT_URI then
        // starts a new pass without calling hook.request.
        new StepAggregateAuditStore(link.app).approve(hash, "band-1", reviews.get(0).review().fingerprint);
        link.app.getContentResolver().notifyChange(HealthQueueProvider.STEP_AUDIT_URI, null);
        settled(hook);
        // After approval, the type 1003 value equals the band's expected steps, one cloud_sync row
        // of type 1002 exists, and the review is cleared.
        assertEquals(bandSteps, count(store, "SELECT value FROM health_data WHERE type=1003"));
        assertEquals(1, count(store, "SELECT COUNT(*) FROM cloud_sync WHERE type=1002"));
        assertTrue(new StepAggregateAuditStore(link.app).entries(hash, "band-1").get(0).review() == null);
    }
}
