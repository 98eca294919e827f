/*
 * Checks the rules the health import hook follows when it moves queued health records into the
 * host's health store, under Robolectric with the module started in the host's process. Each test
 * starts from load, which registers the band, installs the queue provider, opens the queue and
 * store databases, resets the account SDK and fetches the hook the runtime keeps under "import".
 * Records go into the queue as the replay writes them and readers are told by a notification. Once
 * an account is published, the helpers wait for the hook to settle before row reads the store
 * back. Other tests drive the hook's trigger, host contract and retry timer directly.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;

import com.heytap.databaseengine.HealthDataApi;
import com.heytap.health.account.sdk.AccountInfo;
import com.heytap.health.account.sdk.AccountSdk;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthQueueDatabase;
import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.integration.HealthQueueProvider;
import io.github.dorrovio.mibandoplusbridge.fly.service.HealthReplay;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static io.github.dorrovio.mibandoplusbridge.fly.hook.HealthImportJobsTest.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static standin.lsposed.LSPosedHost.call;

/** The import's rules, the queue filled directly, the module loaded into the stand-in OHealth. */
@RunWith(RobolectricTestRunner.class)
public class HealthImportRulesTest {
    /**
     * Account id that signIn publishes and that the account test expects to find in
     * hook.host.publishedAccount.
     */
    static final String ACCOUNT = "ssoid-1";
    /**
     * Device id used in every record and inside its id, so steps starting at 0 get the id
     * "steps:band-9-id:0" that the ack test names.
     */
    static final String DEVICE = "band-9-id";
    private Application app;
    private SQLiteDatabase queue;
    private SQLiteDatabase store;
    private OHealthHealthImportHook hook;

    @Before
    public void load() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ModuleHarness.registerBand(app);
        // Registers the queue provider under its own authority, so that resolver calls and
        // notifications on its URIs reach it.
        Robolectric.setupContentProvider(HealthQueueProvider.class, HealthQueueProvider.URI.getAuthority());
        queue = new HealthQueueDatabase(app).getWritableDatabase();
        // The host's health database that the import writes into and that row reads back.
        store = HealthDataApi.get(app).db;
        // Clears account state from an earlier test before the module starts, so an account exists
        // only if a test signs in.
        AccountSdk.reset();
        ModuleHarness.start(app, "com.heytap.health");
        // The runtime keeps the started hook under "import"; tests reach its host, trigger, work
        // and retry fields through this reference.
        hook = (OHealthHealthImportHook) HookRuntime.carried.get("import");
    }

    private void signIn() throws Exception {
        // Runs the SDK's init and then delivers an account with ACCOUNT as its id, and waits for
        // the hook to settle on it.
        call(AccountSdk.class, "init", app);
        call(AccountSdk.class, "onAccountInfo", new AccountInfo(ACCOUNT, null));
        settled(hook);
    }

    private static HealthRecord record(String kind, long start, long end, Integer value, Integer stage, long revision,
            Integer calories, String track) {
        // The id is kind:DEVICE:start, for example "steps:band-9-id:0" for steps at 0; the offset
        // "+08:00" and the other fixed arguments are the same for every record.
        return new HealthRecord(kind + ":" + DEVICE + ":" + start, DEVICE, kind, start, end, value, stage, revision,
                "+08:00", null, true, calories, 5000, null, null, null, 1800, null, null, null, track);
    }

    /** Queues the records as the replay does and tells the readers. */
    private void queue(HealthRecord... records) throws Exception {
        // Each record is stored with its own revision and its JSON form, as the replay stores it.
        for (HealthRecord record : records) HealthReplay.write(queue, record, record.revision, record.toJson().toString());
        // Rows written straight into SQLite notify no content observer, so the change on the
        // records URI is announced by hand.
        app.getContentResolver().notifyChange(HealthQueueProvider.RECORDS_URI, null);
        // Waiting needs a published account; before sign-in, as in the ack test, the records are
        // only queued.
        if (hook.host.publishedAccount != null) settled(hook);
    }

    /**
     * Reads start, end and value of the single store row of the given type and fails unless there
     * is exactly one, so a new revision must replace its row and never add one.
     */
    private long[] row(int type) {
        try (Cursor cursor = store.rawQuery("SELECT start_ms, end_ms, value FROM health_data WHERE type=?",
                new String[] {Integer.toString(type)})) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new long[] {cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)};
        }
    }

    @Test
    public void aHigherRevisionRewritesTheNight() throws Exception {
        signIn();
        long bed = 1_765_900_800_000L;
        queue(record("sleep", bed, bed + 3_600_000, 60, null, 1, null, null),
                record("sleep_stage", bed, bed + 3_600_000, null, 1, 1, null, null));
        assertEquals(bed + 3_600_000, row(1001)[1]);
        // Revision 2 of the same night, two hours long with value 120, must replace the one-hour
        // row: end goes from bed + 3_600_000 to bed + 7_200_000 and value from 60 to 120, still in
        // one row.
        queue(record("sleep", bed, bed + 7_200_000, 120, null, 2, null, null),
                record("sleep_stage", bed + 3_600_000, bed + 7_200_000, null, 2, 1, null, null));
        assertEquals(bed + 7_200_000, row(1001)[1]);
        assertEquals(120, row(1001)[2]);
    }

    @Test
    public void aSportsNewRevisionReplacesItsRowWithABumpedEndAndTheTracksDay() throws Exception {
        signIn();
        long start = 1_765_900_800_000L;
        long end = start + 1_800_000;
        // The track's time field is a day and one second after the session start; the session row
        // is expected to take that day, so its start becomes start + 86_400_000.
        String track = "5,1,1,1,1,1," + (start + 86_400_000L + 1000) + ",31.23,121.47,0,3";
        queue(record("sport_session", start, end, 2, null, 1, 300, null),
                record("sport_track", start, end, 1, null, 1, null, track));
        assertEquals(start + 86_400_000L, row(1004)[0]);
        // Revision 2 of the session alone, calories 300 to 320, with no new track.
        queue(record("sport_session", start, end, 2, null, 2, 320, null));
        long[] replaced = row(1004);
        // The replacement keeps the track's day and adds one millisecond: end + 86_400_000 + 1,
        // which is start + 88_200_001.
        assertEquals(end + 86_400_000L + 1, replaced[1]);
        try (Cursor meta = store.rawQuery("SELECT meta FROM health_data WHERE type=1004", null)) {
            meta.moveToFirst();
            // Calories are stored in the meta JSON in thousandths: 320 becomes 320_000.
            assertEquals(320_000, new JSONObject(meta.getString(0)).getInt("totalCalories"));
        }
    }

    @Test
    public void ackBatchCountsNewReceiptsAndNotifiesOnce() throws Exception {
        // Queued without a signed-in account, so queue does not wait for the hook; the row is
        // steps:band-9-id:0 at revision 3.
        queue(record("steps", 0, 60_000, 10, null, 3, null, null));
        AtomicInteger changes = new AtomicInteger();
        ContentObserver counter = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        };
        // One counter watches both URIs, so changes counts the notifications sent on either.
        app.getContentResolver().registerContentObserver(HealthQueueProvider.URI, false, counter);
        app.getContentResolver().registerContentObserver(HealthQueueProvider.RECORDS_URI, false, counter);
        Bundle batch = new Bundle();
        batch.putString("account", "reader");
        // Ids and revisions are paired by index; the same id comes twice, at revisions 2 and 3,
        // next to an id with no row, and the provider is expected to report one acknowledgment.
        batch.putStringArray("recordIds", new String[] {"steps:band-9-id:0", "steps:band-9-id:0", "missing"});
        batch.putIntArray("revisions", new int[] {2, 3, 3});
        assertEquals(1, app.getContentResolver().call(HealthQueueProvider.URI, "ackBatch", null, batch).getInt("acknowledged"));
        // The batch notifies once on each watched URI, two changes in all, not once per record.
        assertEquals(2, changes.get());
        // The same batch again acknowledges nothing and sends no further notification.
        assertEquals(0, app.getContentResolver().call(HealthQueueProvider.URI, "ackBatch", null, batch).getInt("acknowledged"));
        assertEquals(2, changes.get());
    }

    @Test
    public void theTriggerCoalescesAndDiscountsItsOwnAcks() {
        // Built on its own, without the hook, so its flags can be set by hand between steps.
        OHealthHealthImportHook$ImportTrigger trigger = new OHealthHealthImportHook$ImportTrigger();
        // The first request schedules a run; a provider change while one is already scheduled asks
        // for nothing more.
        assertTrue(trigger.request());
        assertFalse(trigger.onProviderChange(0, true));
        trigger.scheduled = false;
        // With a run going, a request is not taken at once, but finishRun then reports that
        // another run is due.
        trigger.running = true;
        assertFalse(trigger.request());
        assertTrue(trigger.finishRun(false));
        trigger.scheduled = false;
        // an ack whose notifications came during it asks nothing; one whose didn't swallows them later
        trigger.beginSelfAck();
        assertFalse(trigger.onProviderChange(0, false));
        assertFalse(trigger.onProviderChange(0, true));
        assertFalse(trigger.endSelfAck(0, true));
        trigger.beginSelfAck();
        // This ack ends at time 100 before its notifications arrive; the changes at 200 and 300
        // are taken as its own, and only the one at 400 asks for a run.
        assertFalse(trigger.endSelfAck(100, true));
        assertFalse(trigger.onProviderChange(200, false));
        assertFalse(trigger.onProviderChange(300, true));
        assertTrue(trigger.onProviderChange(400, true));

        // nested acks share one window: both acks' notifications match both acks, and a later change counts
        OHealthHealthImportHook$ImportTrigger nested = new OHealthHealthImportHook$ImportTrigger();
        nested.beginSelfAck();
        nested.beginSelfAck();
        // Both acks' notifications, one on each URI per ack, land in the shared window and ask for
        // nothing.
        for (boolean records : new boolean[] {false, true, false, true}) assertFalse(nested.onProviderChange(0, records));
        assertFalse(nested.endSelfAck(0, true));
        assertFalse(nested.endSelfAck(0, true));
        assertTrue(nested.onProviderChange(100, true));
    }

    @Test
    public void hostCallsTakeTheFirstItemFailOnErrorAndHonourAnEarlyCancel() throws Exception {
        OHealthHealthImportHook$HostContract host = new OHealthHealthImportHook$HostContract(getClass().getClassLoader());
        assertEquals("first", host.first(Observable.just("first", "second")));
        // An error from the observable surfaces as IllegalStateException, not as the host's own
        // exception.
        assertThrows(IllegalStateException.class, () -> host.first(Observable.error(new RuntimeException("host"))));
        OHealthHealthImportHook$HostContract$ProxyHandler handler = new OHealthHealthImportHook$HostContract$ProxyHandler();
        // The handler's fields are set by hand; cancelled starts true, modelling a cancel that
        // came before the subscription.
        handler.subscription = new AtomicReference();
        handler.cancelled = new AtomicBoolean(true);
        handler.item = new AtomicReference();
        handler.latch = new CountDownLatch(1);
        handler.failed = new AtomicBoolean();
        handler.contract = host;
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Observer.class}, handler);
        Disposable upstream = Disposables.empty();
        // With the cancel already set, onSubscribe must dispose the upstream it is given at once.
        handler.invoke(proxy, Observer.class.getMethod("onSubscribe", Disposable.class), new Object[] {upstream});
        assertTrue(upstream.isDisposed());
    }

    @Test
    public void aPassRetriesAfter2sWhenNotReady60sOtherwiseAnd5sWithoutAccount() throws Exception {
        signIn();
        Context host = OHealthDeviceHook.hostContext;
        // Without a host context the pass cannot go ahead; the context is put back straight after.
        OHealthDeviceHook.hostContext = null;
        hook.work.run();
        OHealthDeviceHook.hostContext = host;
        // retryAfter is an elapsedRealtime deadline; Robolectric's clock does not move during the
        // pass, so the difference is exactly the delay, here 2 s.
        assertEquals(2000, hook.retryAfter - SystemClock.elapsedRealtime());
        // A queued row whose JSON is '{}' cannot be imported, and the failing pass sets the 60 s
        // delay.
        queue.execSQL("INSERT INTO records VALUES ('steps:bad', ?, 'steps', 0, 1, 1, '{}', 2)", new Object[] {DEVICE});
        // Cleared so that the deadline each pass sets is measured on its own.
        hook.retryAfter = 0;
        hook.work.run();
        assertEquals(60000, hook.retryAfter - SystemClock.elapsedRealtime());
        AccountSdk.reset();
        // Both the SDK and the hook's published account are cleared, modelling no signed-in
        // account, which gives the 5 s delay.
        hook.host.publishedAccount = null;
        hook.retryAfter = 0;
        hook.work.run();
        assertEquals(5000, hook.retryAfter - SystemClock.elapsedRealtime());
        // The pass without an account also leaves the trigger scheduled.
        assertTrue(hook.trigger.scheduled);
    }

    @Test
    public void theAccountComesFromEntriesOutlastsATouristFallAndInitGetsTheApplication() throws Exception {
        // A context whose getApplicationContext gives null; init is still expected to leave the
        // SDK initialised.
        Context detached = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return null;
            }
        };
        call(AccountSdk.class, "init", detached);
        assertTrue(AccountSdk.isInitialized());
        // The top account has no id; its entries hold a blank id and ACCOUNT, and the hook is
        // expected to publish ACCOUNT.
        call(AccountSdk.class, "onAccountInfo", new AccountInfo(null, List.of(new AccountInfo(" ", null),
                new AccountInfo(ACCOUNT, null))));
        settled(hook);
        assertEquals(ACCOUNT, hook.host.publishedAccount);
        call(AccountSdk.class, "setSsoid", ACCOUNT);
        // After the id is set and the account expires, getSsoid still returns ACCOUNT and the hook
        // records no failure.
        call(AccountSdk.class, "expire");
        assertEquals(ACCOUNT, AccountSdk.getSsoid());
        assertNull(hook.lastFailure);
    }
}
