package io.github.dorrovio.mibandoplusbridge.fly.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import java.time.LocalDate;
import java.time.ZoneOffset;

import standin.BandHistory;
import standin.BandHistoryFiles;

/**
 * The history part of the start: the stand-in band holds yesterday's steps, last night and a run
 * (UTC+8); one sync round brings them through the service into the health queue the import reads.
 */
public final class HistoryStart {
    private HistoryStart() {
    }

    public static BandHistory serve(ServiceHarness link) {
        ZoneOffset zone = ZoneOffset.ofHours(8);
        long today = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond();
        long day = today - 86_400;
        int[] minutes = new int[1440];
        for (int minute = 7 * 60; minute < 22 * 60; minute += 3) {
            minutes[minute] = 40 + minute % 70;
        }
        long start = day + 18 * 3600;
        double[][] points = new double[60][];
        for (int point = 0; point < points.length; point++) {
            points[point] = new double[] {start + point * 30, 31.2300 + point * 0.0006, 121.4700, 2.4 + point % 5 * 0.2};
        }
        int[][] stages = {{1, 80}, {2, 95}, {3, 40}, {0, 10}, {1, 120}, {2, 60}, {3, 55}, {1, 20}};
        BandHistory history = new BandHistory().serveOn(link.band);
        history.add(BandHistoryFiles.steps(day, minutes));
        history.add(BandHistoryFiles.night(today - 3600, today + 7 * 3600, stages, true));
        for (byte[] file : BandHistoryFiles.run(start, start + 1800, 5200, 5900, 360, new int[] {128, 146, 161}, points)) {
            history.add(file);
        }
        return history;
    }

    /** Asks for a round, waits for its end and the replay, and prints the queue's rows by kind. */
    public static void sync(ServiceHarness link, BandLiveService service) throws Exception {
        BandLiveService.requestSync(link.app, "start");
        link.runStartedServices();
        ServiceHarness.await(() -> {
            try { // the service's threads may add a broadcast while it is read
                return shadowOf(link.app).getBroadcastIntents().stream().anyMatch(intent ->
                        "start".equals(intent.getStringExtra("syncRequestId"))
                        && !BandLiveService.SYNC_ROUND_STARTED.equals(intent.getAction()));
            } catch (java.util.ConcurrentModificationException busy) {
                return false;
            }
        }, 20_000);
        ServiceHarness.idle();
        service.healthReplay.worker.submit(() -> { }).get();
        try (Cursor rows = service.healthReplay.records.getReadableDatabase()
                .rawQuery("SELECT kind, COUNT(*) FROM records GROUP BY kind", null)) {
            while (rows.moveToNext()) {
                System.out.println("health queue: " + rows.getString(0) + " " + rows.getInt(1));
            }
        }
    }
}
