/*
 * Runs the band live service end to end under Robolectric. The harness band serves history files,
 * the test asks for sync rounds as the app does, and then it reads back the broadcasts, the
 * commands the band received, the file ids the band confirmed and the rows the replay stored in
 * its records database. start() must run before any sync(): it registers the band, moves sleep
 * protection away from the current time, starts the service and waits for the session's own round
 * to end. replayed() then drains the replay worker so that rows() sees the stored records.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.integration.HealthQueueProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BandHistory;
import standin.BandHistoryFiles;

/** The band's history files, band → service → replay → queue, as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class HealthHistoryTest {
    /** 2025-12-17 00:00 at UTC+8. */
    private static final long DAY = 1_765_900_800L;

    /**
     * JUnit builds a new instance for each test, so each test gets its own harness and history.
     * Files added to history before start() are served in the first round.
     */
    private final ServiceHarness harness = new ServiceHarness();
    private final BandHistory history = new BandHistory().serveOn(harness.band);
    /**
     * Set only by start(), so it stays null until a test calls start().
     */
    private BandLiveService service;
    /**
     * Counts the rounds the test asks for, so each round id is unique: round-1, round-2 and so on.
     */
    private int rounds;

    @After
    public void close() {
        // Shuts the harness down after each test, whether the test passed or failed.
        harness.close();
    }

    private void start() throws Exception {
        harness.registerBand();
        // Stores band-1 in band-state, and band-1 shows up later inside record ids such as
        // steps:band-1:<seconds>.
        LocalPrefs.Editor editor = LocalPrefs.open(harness.app, "band-state").edit();
        editor.put("band-1", "deviceId");
        editor.commit();
        // A sleep-protection window that starts two hours from now, so no hour of the run defers the rounds.
        int start = Math.floorMod(BandLiveService.minuteOfDay() + 120, 1440);
        // For example, at minute 1380 the window start is floorMod(1500, 1440) = 60 and its end is
        // (60 + 240) % 1440 = 300. floorMod keeps the start within 0 to 1439.
        harness.sleepProtectionWindow(start, (start + 240) % 1440);
        BandLiveService.start(harness.app);
        service = harness.awaitSession();
        // The replay must have its events set up before any round can feed it.
        ServiceHarness.await(() -> service.healthReplay.events != null, 5_000);
        // The session's own round, which starts once the band's sleep state is known, ends before a test asks for one.
        ServiceHarness.await(() -> roundEnd("") != null, 15_000);
    }

    /**
     * Returns the first COMPLETED or FAILED broadcast whose syncRequestId equals id, or null while
     * none has been sent. STARTED broadcasts are skipped. An intent without the extra never
     * matches, because id.equals(null) is false.
     */
    private Intent roundEnd(String id) {
        List<Intent> sent;
        while (true) {
            try { // the service's threads may add a broadcast while it is read
                // Takes a snapshot and retries after a ConcurrentModificationException, so the
                // loop reads a list that no other thread is changing.
                sent = List.copyOf(shadowOf(harness.app).getBroadcastIntents());
                break;
            } catch (java.util.ConcurrentModificationException busy) {
                Thread.yield();
            }
        }
        for (Intent intent : sent) {
            if (id.equals(intent.getStringExtra("syncRequestId")) && (BandLiveService.SYNC_COMPLETED.equals(intent.getAction())
                    || BandLiveService.SYNC_FAILED.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    /** One sync round, asked for as the app does; returns how it ended. */
    private Intent sync() {
        String id = "round-" + ++rounds;
        // The request must be ACCEPTED, or no round with this id would ever end and the wait would
        // time out.
        assertEquals("ACCEPTED", BandLiveService.requestSync(harness.app, id));
        harness.runStartedServices();
        // The round does not begin until the harness runs the started services. After that the
        // test waits up to 15 s for the round to end.
        ServiceHarness.await(() -> roundEnd(id) != null, 15_000);
        // Queries again, because await does not hand back the intent it found.
        return roundEnd(id);
    }

    /**
     * Ordered by startMs, so index 0 holds the earliest record of that kind.
     */
    private List<HealthRecord> rows(String kind) throws Exception {
        List<HealthRecord> rows = new ArrayList<>();
        try (Cursor cursor = service.healthReplay.records.getReadableDatabase()
                .rawQuery("SELECT record FROM records WHERE kind=? ORDER BY startMs", new String[] {kind})) {
            while (cursor.moveToNext()) {
                rows.add(HealthRecord.fromJson(new JSONObject(cursor.getString(0))));
            }
        }
        return rows;
    }

    /** Waits until the replay's worker has run what was asked of it so far. */
    private void replayed() throws Exception {
        // Idles first, so work that is still posted elsewhere reaches the worker before the empty
        // marker task is queued behind it.
        ServiceHarness.idle();
        service.healthReplay.worker.submit(() -> { }).get();
    }

    private static String id(byte[] file) {
        // The first 7 bytes, in hex (14 characters), form the id used in the confirmed set and in
        // archive file names.
        return HexFormat.of().formatHex(file, 0, 7);
    }

    private long commands(int subtype) {
        // Counts the type-8 commands with the given subtype that the band received. Subtype 3
        // carries the requested file ids.
        return harness.band.received.stream().filter(c -> c.getType() == 8 && c.getSubtype() == subtype).count();
    }

    private long recordsNotified() {
        // Each change the replay makes to the queue notifies RECORDS_URI, so an unchanged count
        // means nothing was written.
        return shadowOf(harness.app.getContentResolver()).getNotifiedUris().stream()
                .filter(notified -> notified.uri.equals(HealthQueueProvider.RECORDS_URI)).count();
    }

    private String lastEvent() {
        // Returns an empty string when no event has been recorded yet.
        return LocalPrefs.open(harness.app, "live-service").json.optString("lastHistoryEvent");
    }

    @Test
    public void aDayANightAndARunFillTheQueue() throws Exception {
        int[] minutes = new int[1440];
        // Minutes 480 to 539 each hold 100 steps, which gives the 60 step rows expected below. The
        // first row starts at DAY + 28800 seconds.
        Arrays.fill(minutes, 480, 540, 100);
        byte[] day = BandHistoryFiles.steps(DAY, minutes);
        long bedtime = DAY - 3600;
        long wake = DAY + 7 * 3600;
        // The stage minutes sum to 90 + 120 + 15 + 75 + 180 = 480, which is the eight hours from
        // bedtime to wake.
        int[][] stages = {{1, 90}, {2, 120}, {0, 15}, {3, 75}, {1, 180}};
        long start = DAY + 18 * 3600;
        double[][] points = {{start + 5, 31.2, 121.5, 2.5}, {start + 10, 31.2001, 121.5001, 3.1}};
        byte[][] run = BandHistoryFiles.run(start, start + 1800, 5000, 5600, 350, new int[] {130, 150}, points);
        history.add(day);
        history.add(BandHistoryFiles.night(bedtime, wake, stages, true));
        history.add(run[0]);
        history.add(run[1]);
        // An id with time and version 0 is listed but not fetched.
        history.add(BandHistoryFiles.file(new byte[7], new byte[6]));
        start();
        assertEquals(BandLiveService.SYNC_COMPLETED, sync().getAction());
        XiaomiProto$Command list = harness.band.await(8, 1, 1000);
        assertTrue(list.getHealth().hasActivitySyncRequestToday());
        assertTrue(harness.band.received.stream().noneMatch(c -> c.getType() == 8 && c.getSubtype() == 3
                && Arrays.equals(new byte[7], c.getHealth().getActivityRequestFileIds().toByteArray())));
        // Once the file is stored, its id is confirmed to the band.
        assertTrue(history.confirmed.contains(id(day)));
        replayed();

        List<HealthRecord> steps = rows("steps");
        assertEquals(60, steps.size());
        assertEquals(Integer.valueOf(100), steps.get(0).value);
        assertEquals("steps:band-1:" + (DAY + 480 * 60), steps.get(0).recordId);
        assertEquals(1, steps.get(0).revision);
        assertTrue(recordsNotified() > 0);

        List<HealthRecord> sleep = rows("sleep");
        assertEquals(1, sleep.size());
        assertTrue(sleep.get(0).complete);
        assertEquals(bedtime * 1000, sleep.get(0).startMs);
        assertEquals(wake * 1000, sleep.get(0).endMs);
        long at = bedtime * 1000;
        // The stages must tile the night with no gaps: each one starts where the previous one
        // ended, and the last one ends at wake.
        for (HealthRecord stage : rows("sleep_stage")) {
            assertEquals(at, stage.startMs);
            at = stage.endMs;
        }
        assertEquals(wake * 1000, at);

        HealthRecord session = rows("sport_session").get(0);
        assertEquals(Integer.valueOf(2), session.value);
        assertEquals(Integer.valueOf(5000), session.distance);
        assertEquals(Integer.valueOf(1800), session.duration);
        assertEquals(Integer.valueOf(5600), session.reps);
        // 140 is the mean of the two heart values, 130 and 150.
        assertEquals(Integer.valueOf(140), session.heart);
        assertEquals(Integer.valueOf(323), session.bestPace);
        HealthRecord track = rows("sport_track").get(0);
        // The track must overlap the session's time span.
        assertTrue(track.startMs < session.endMs && track.endMs > session.startMs);
        assertTrue(track.track.startsWith("5,0,0,0,0,0," + (start + 5) * 1000 + ","));
    }

    @Test
    public void aBadCrcIsRejectedUnconfirmedAndFetchedAgain() throws Exception {
        // The steps file with its CRC damaged.
        byte[] day = BandHistoryFiles.spoilCrc(BandHistoryFiles.steps(DAY, new int[1440]));
        history.add(day);
        start();
        Intent failed = sync();
        // The round ends as failed, and it names the rejection as the reason.
        assertEquals("HISTORY_FILE_REJECTED", failed.getStringExtra("syncError"));
        assertTrue(history.confirmed.isEmpty());
        long fetched = commands(3);
        sync();
        // Because the file was never confirmed, the next round fetches it exactly once more.
        assertEquals(fetched + 1, commands(3));
        assertTrue(history.confirmed.isEmpty());
    }

    @Test
    public void shortFilesAndChunksOutOfOrderAreRejected() throws Exception {
        start();
        byte[] file = BandHistoryFiles.steps(DAY, new int[1440]);
        List<byte[]> chunks = BandHistory.chunks(file, 1000);
        service.healthReplay.receive(chunks.get(0));
        // Chunk 1 is skipped, so chunk 2 arrives out of order and the whole file is rejected.
        service.healthReplay.receive(chunks.get(2));
        ServiceHarness.await(() -> "HISTORY_FILE_REJECTED".equals(lastEvent()), 5_000);
        LocalPrefs.Editor editor = LocalPrefs.open(harness.app, "live-service").edit();
        // Clears the event so that the next wait cannot pass on the first rejection.
        editor.put("", "lastHistoryEvent");
        editor.commit();
        // A file cut to 12 bytes, sent as one chunk.
        service.healthReplay.receive(BandHistory.chunks(Arrays.copyOf(file, 12), 100).get(0));
        ServiceHarness.await(() -> "HISTORY_FILE_REJECTED".equals(lastEvent()), 5_000);
        // Neither bad file led to a subtype-5 command.
        assertEquals(0, commands(5));
    }

    @Test
    public void anUnknownVersionIsKeptRawAndConfirmed() throws Exception {
        int[] minutes = new int[1440];
        Arrays.fill(minutes, 600, 610, 50);
        // The same steps file, but marked with version 9.
        byte[] day = BandHistoryFiles.withVersion(BandHistoryFiles.steps(DAY, minutes), 9);
        history.add(day);
        start();
        sync();
        assertTrue(history.confirmed.contains(id(day)));
        replayed();
        // The bytes of the file are archived as .raw instead of being decoded.
        assertTrue(new File(harness.app.getNoBackupFilesDir(), "health-archive/" + id(day) + ".raw").isFile());
        assertEquals("HISTORY_FORMAT_UNSUPPORTED", LocalPrefs.open(harness.app, "band-state").json.optString("status"));
        // The file is confirmed, yet it yields no step rows.
        assertTrue(rows("steps").isEmpty());
    }

    @Test
    public void aNightSentAgainWithALaterWakeTakesTheNextRevision() throws Exception {
        long bedtime = DAY - 3600;
        int[][] first = {{1, 240}, {2, 120}};
        int[][] longer = {{1, 240}, {2, 120}, {3, 60}};
        // A 6-hour night whose stages fill 240 + 120 = 360 minutes.
        history.add(BandHistoryFiles.night(bedtime, bedtime + 6 * 3600, first, true));
        start();
        sync();
        replayed();
        assertEquals(1, rows("sleep").get(0).revision);
        // The same bedtime with a wake one hour later. The added 60-minute stage fills the extra
        // hour.
        byte[] later = BandHistoryFiles.night(bedtime, bedtime + 7 * 3600, longer, true);
        history.add(later);
        sync();
        replayed();
        HealthRecord sleep = rows("sleep").get(0);
        // The record id is keyed by bedtime, so the later file updates the same record and raises
        // its revision.
        assertEquals("sleep:band-1:" + bedtime, sleep.recordId);
        assertEquals(2, sleep.revision);
        assertEquals((bedtime + 7 * 3600) * 1000, sleep.endMs);
        long notified = recordsNotified();
        // The same file again (archived as the receive does) changes nothing.
        Files.write(new File(harness.app.getNoBackupFilesDir(), "health-archive/" + id(later) + ".bin").toPath(), later);
        // Asks the replay to run again over the archive.
        service.healthReplay.request();
        replayed();
        assertEquals(2, rows("sleep").get(0).revision);
        // No new notifications means the queue was not written.
        assertEquals(notified, recordsNotified());
    }

    @Test
    public void aFailedArchiveWriteIsNotConfirmed() throws Exception {
        history.add(BandHistoryFiles.steps(DAY, new int[1440]));
        // A plain file where the archive folder belongs: the write fails.
        assertTrue(new File(harness.app.getNoBackupFilesDir(), "health-archive").createNewFile());
        start();
        // The round fails with the storage error.
        assertEquals("HISTORY_STORAGE_FAILED", sync().getStringExtra("syncError"));
        assertTrue(history.confirmed.isEmpty());
        // No subtype-5 command goes out for a file that could not be stored.
        assertEquals(0, commands(5));
    }
}
