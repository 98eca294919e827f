package io.github.dorrovio.mibandoplusbridge.fly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInBand.msg;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.service.quicksettings.Tile;

import io.github.dorrovio.mibandoplusbridge.fly.MainActivity;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.hook.ModuleHarness;
import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.integration.PhoneAlarmProvider;
import io.github.dorrovio.mibandoplusbridge.fly.notify.FindPhone;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NativeMusic;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandScheduleCommand;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

import com.heytap.health.lockscreen.LockScreenDataProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInBand;
import standin.lsposed.LSPosedHost;

/** The band link's jobs, run as the app runs them: the service started by the host harness, the stand-in band on its socket. */
@RunWith(RobolectricTestRunner.class)
public class BandLiveServiceTest {
    private final ServiceHarness harness = new ServiceHarness();

    @After
    public void close() {
        harness.close();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("OplusBandBridge").stream().anyMatch(item -> item.msg.contains(text));
    }

    /** The broadcasts sent so far; the service's threads may add one while it is read. */
    private List<Intent> broadcasts() {
        while (true) {
            try {
                return List.copyOf(shadowOf(harness.app).getBroadcastIntents());
            } catch (java.util.ConcurrentModificationException busy) {
                Thread.yield();
            }
        }
    }

    private Intent broadcast(String action) {
        return broadcasts().stream().filter(intent -> action.equals(intent.getAction())).findFirst().orElse(null);
    }

    /** The first command of (type, subtype) the band got, running the main looper while it waits. */
    private static XiaomiProto$Command awaitSent(StandInBand band, int type, int subtype) {
        ServiceHarness.await(() -> band.received.stream().anyMatch(c -> c.getType() == type && c.getSubtype() == subtype), 10_000);
        return band.received.stream().filter(c -> c.getType() == type && c.getSubtype() == subtype).findFirst().get();
    }

    @Test
    public void bootStartsTheLink() throws Exception {
        harness.registerBand();
        harness.boot(Intent.ACTION_BOOT_COMPLETED);
        ServiceHarness.await(() -> shadowOf(harness.app).peekNextStartedService() != null, 5_000);
        harness.awaitSession();
        assertTrue(harness.band.authenticated);
        // The session's opening commands: the clock and the basic state (battery, sleep).
        awaitSent(harness.band, 2, 3);
        assertTrue(LocalPrefs.open(harness.app, "band-state").json.optBoolean("connected"));
    }

    @Test
    public void tileStartsTheLinkAndShowsTheBattery() throws Exception {
        // A tap before a band is added opens the app.
        Robolectric.buildActivity(BandTileActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(harness.app).getNextStartedActivity().getComponent().getClassName());
        harness.registerBand();
        BandTileService tile = harness.bindTile();
        harness.awaitSession();
        ServiceHarness.await(() -> LocalPrefs.open(harness.app, "band-state").json.optInt("battery", -1) == 57, 5_000);
        tile.render();
        Tile qs = tile.getQsTile();
        assertEquals("已连接 · 57%", qs.getSubtitle());
        assertEquals(Tile.STATE_ACTIVE, qs.getState());
    }

    @Test
    public void bandFindsThePhone() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        harness.band.push(msg(1, 2, 2, 17, 4, msg(5, 0)));
        ServiceHarness.await(() -> broadcast(FindPhone.ACTION) != null, 5_000);
        assertTrue(broadcast(FindPhone.ACTION).getBooleanExtra("start", false));
    }

    @Test
    public void bandAsksForTheMusicState() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        harness.band.push(msg(1, 18, 2, 0));
        XiaomiProto$Command reply = awaitSent(harness.band, 18, 1);
        assertTrue(reply.getMusic().hasMusicInfo());
    }

    @Test
    public void alarmsComeFromTheBandAndAnswerTheClock() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        BandLiveService service = harness.awaitSession();
        // 17/0: one alarm, id 3 at 07:30, enabled.
        harness.band.on(17, 0, (band, command) -> band.push(msg(1, 17, 2, 0,
                19, msg(1, msg(1, msg(1, 3, 2, msg(1, msg(1, 7, 2, 30), 2, 1, 3, 0)))))));
        List<BandScheduleCommand.Alarm> alarms = service.queryAlarms();
        assertEquals(1, alarms.size());
        assertEquals(3, alarms.get(0).id);
        assertEquals(7, alarms.get(0).hour);
        assertEquals(30, alarms.get(0).minute);
        assertTrue(alarms.get(0).enabled);
        service.deleteAlarms(alarms);
        assertEquals(3L, varint(StandInBand.field(awaitSent(harness.band, 17, 5).getSchedule().toByteArray(), 5), 1));
        AtomicReference<Message> answer = new AtomicReference<>();
        PhoneAlarmProvider.replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            answer.set(Message.obtain(message));
            return true;
        }));
        // 17/16: the band created alarm 5 for the clock's request.
        harness.band.push(msg(1, 17, 2, 16, 19, msg(16, msg(1, 1, 2, msg(1, 5)))));
        ServiceHarness.await(() -> answer.get() != null, 5_000);
        assertEquals(1, answer.get().arg1);
        assertEquals(5, answer.get().arg2);
    }

    @Test
    public void dndGoesBothWays() throws Exception {
        NotificationManager manager = harness.app.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        // The band answers the DND-sync query (2/14): sync on.
        harness.band.on(2, 14, (band, command) -> band.push(msg(1, 2, 2, 14, 4, msg(35, msg(1, msg(1, 1))))));
        harness.registerBand();
        BandLiveService.start(harness.app);
        BandLiveService service = harness.awaitSession();
        // Sync on: the phone's state (all: status 0) goes to the band.
        byte[] dnd = StandInBand.field(awaitSent(harness.band, 2, 15).getSystem().toByteArray(), 11);
        assertEquals(0L, varint(dnd, 1));
        // The phone turns DND on: its filter change goes to the band (status 1) once the burst settles.
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        harness.app.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ServiceHarness.await(() -> harness.band.received.stream().filter(c -> c.getType() == 2 && c.getSubtype() == 15).count() == 2, 5_000);
        XiaomiProto$Command pushed = harness.band.received.stream().filter(c -> c.getType() == 2 && c.getSubtype() == 15).reduce((first, second) -> second).get();
        assertEquals(1L, varint(StandInBand.field(pushed.getSystem().toByteArray(), 11), 1));
        // The band turns its DND off (2/110, its manual rule off), past the 3 s after the phone's push.
        service.lastDndSentNanos = System.nanoTime() - 3_500_000_000L;
        harness.band.push(msg(1, 2, 2, 110, 4, msg(71, msg(1, msg(1, "manual", 2, 1, 3, 0)))));
        ServiceHarness.await(() -> manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL, 5_000);
    }

    @Test
    public void dndFromTheBandWaitsThreeSecondsAfterThePhonesPush() throws Exception {
        NotificationManager manager = harness.app.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        harness.registerBand();
        BandLiveService.start(harness.app);
        BandLiveService service = harness.awaitSession();
        service.lastDndSentNanos = System.nanoTime();
        harness.band.push(msg(1, 2, 2, 110, 4, msg(71, msg(1, msg(1, "manual", 2, 1, 3, 1)))));
        ServiceHarness.await(() -> logged("rx type=2 subtype=110"), 5_000);
        ServiceHarness.idle();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, manager.getCurrentInterruptionFilter());
    }

    @Test
    public void bandAsksWhetherThePhoneIsSilent() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        harness.band.push(msg(1, 2, 2, 43));
        XiaomiProto$Command reply = awaitSent(harness.band, 2, 44);
        assertTrue(reply.hasSystem());
    }

    private long pauses() {
        return broadcasts().stream().filter(intent ->
                NativeMusic.ACTION.equals(intent.getAction()) && intent.getIntExtra("key", -1) == 1).count();
    }

    @Test
    public void sleepPausesTheMusicOnceUnlessTheDetectorWasResetMeanwhile() throws Exception {
        LocalPrefs.Editor features = LocalPrefs.open(harness.app, "features").edit();
        features.putBoolean("sleepPauseMusic", true);
        features.commit();
        harness.registerBand();
        BandLiveService.start(harness.app);
        BandLiveService service = harness.awaitSession();
        // Awake at the session's first state, then the band reports sleep.
        byte[] asleep = msg(1, 2, 2, 78, 4, msg(48, msg(1, 0, 2, 57, 3, 1, 4, 1)));
        harness.band.push(asleep);
        ServiceHarness.await(() -> pauses() == 1, 5_000);
        // Awake and asleep again: the pause waits on the main looper while the switch resets the detector.
        harness.band.push(msg(1, 2, 2, 78, 4, msg(48, msg(1, 0, 2, 57, 3, 1, 4, 0))));
        harness.band.push(asleep);
        long end = System.nanoTime() + 5_000_000_000L;
        while (ShadowLog.getLogsForTag("OplusBandBridge").stream().filter(item -> item.msg.contains("SLEEP_MUSIC pause")).count() < 2) {
            assertTrue(System.nanoTime() < end);
            Thread.sleep(10);
        }
        synchronized (service.sleepMusic) {
            service.sleepMusic.generation++;
        }
        ServiceHarness.idle();
        assertEquals(1, pauses());
    }

    @Test
    public void workoutGetsThePhonesLocation() throws Exception {
        LocalPrefs.Editor features = LocalPrefs.open(harness.app, "features").edit();
        features.putBoolean("gpsRelay", true);
        features.commit();
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = harness.app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        // 8/30: the band opens a workout; a fresh fix answers quality 10, then a packet each second.
        harness.band.push(msg(1, 8, 2, 30, 10, msg(25, msg(1, 1))));
        XiaomiProto$Command reply = awaitSent(harness.band, 8, 30);
        assertEquals(10L, varint(StandInBand.field(reply.getHealth().toByteArray(), 26), 3));
        ServiceHarness.await(() -> harness.band.received.stream().filter(c -> c.getType() == 8 && c.getSubtype() == 48).count() >= 2, 5_000);
    }

    @Test
    public void realtimeStatsReachTheBandStateAndTheLockScreen() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        awaitSent(harness.band, 8, 45);
        harness.band.push(msg(1, 8, 2, 47, 10, msg(39, msg(1, 4321, 4, 88))));
        ServiceHarness.await(() -> LocalPrefs.open(harness.app, "band-state").json.optInt("heartRate", -1) == 88, 5_000);
        assertEquals(4321, LocalPrefs.open(harness.app, "band-state").json.optInt("dailySteps", -1));
        awaitSent(harness.band, 8, 46);
        Bundle card = harness.app.getContentResolver().call(DeviceCardProvider.URI, "snapshot", null, null);
        assertEquals(88, card.getInt("heartRate"));
        assertTrue(card.getLong("heartRateAtMs") > 0);
        // OHealth's lock screen, with the module loaded, shows the band's reading.
        ModuleHarness.start(harness.app, "com.heytap.health");
        Cursor heart = (Cursor) LSPosedHost.call(new LockScreenDataProvider(), "queryHeartRate");
        heart.moveToFirst();
        assertEquals(88, new JSONObject(heart.getString(0)).getInt("value"));
    }

    /** A sleep-protection window around now: the band's first awake state then starts no round of its own. */
    private void protectionWindowAroundNow() {
        int start = Math.floorMod(BandLiveService.minuteOfDay() - 60, 1440);
        harness.sleepProtectionWindow(start, (start + 600) % 1440);
    }

    @Test
    public void historyListsFetchesAndReplays() throws Exception {
        protectionWindowAroundNow();
        byte[] ids = {1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2};
        harness.band.on(8, 1, (band, command) -> band.push(msg(1, 8, 2, 1, 10, msg(2, ids))));
        harness.band.on(8, 2, (band, command) -> band.push(msg(1, 8, 2, 2, 10, msg(2, new byte[0]))));
        harness.registerBand();
        BandLiveService.start(harness.app);
        BandLiveService service = harness.awaitSession();
        int replays = service.healthReplay.requests.get();
        assertEquals("ACCEPTED", BandLiveService.requestSync(harness.app, "round-1"));
        harness.runStartedServices();
        awaitSent(harness.band, 8, 3);
        // Each file's data arrives on the activity channel; the history receiver tells the service.
        service.historyEvents.accept("HISTORY_FRAGMENT_RECEIVED");
        service.coordinator.execute(() -> service.historySync.ended("01010101010101"));
        ServiceHarness.await(() -> harness.band.received.stream().filter(c -> c.getType() == 8 && c.getSubtype() == 3).count() == 2, 5_000);
        service.historyEvents.accept("HISTORY_FILE_ARCHIVED");
        service.coordinator.execute(() -> service.historySync.ended("02020202020202"));
        ServiceHarness.await(() -> broadcast(BandLiveService.SYNC_COMPLETED) != null, 5_000);
        assertEquals("round-1", broadcast(BandLiveService.SYNC_COMPLETED).getStringExtra("syncRequestId"));
        assertTrue(service.healthReplay.requests.get() >= replays + 2);
        assertEquals(1, service.archivedFiles.get());
    }

    @Test
    public void aFileListOfBrokenIdsFailsTheRound() throws Exception {
        protectionWindowAroundNow();
        harness.band.on(8, 1, (band, command) -> band.push(msg(1, 8, 2, 1, 10, msg(2, new byte[20]))));
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        BandLiveService.requestSync(harness.app, "round-2");
        harness.runStartedServices();
        ServiceHarness.await(() -> broadcast(BandLiveService.SYNC_FAILED) != null, 5_000);
        assertEquals("HEALTH_FILE_LIST_INVALID", broadcast(BandLiveService.SYNC_FAILED).getStringExtra("syncError"));
    }

    /** A registered band with device id band-1 that acknowledges the sleep-state ask (2/78) and never answers it. */
    private void bandWithoutSleepState() throws Exception {
        harness.band.on(2, 78, (band, command) -> { });
        harness.registerBand();
        LocalPrefs.Editor state = LocalPrefs.open(harness.app, "band-state").edit();
        state.put("band-1", "deviceId");
        state.commit();
    }

    @Test
    public void twoUnansweredSleepStatesMarkItUnsupported() throws Exception {
        bandWithoutSleepState();
        BandLiveService.start(harness.app);
        BandLiveService service = harness.runStartedServices();
        // The session's first ask times out 10 s after its write, though the band acknowledged it.
        ServiceHarness.await(() -> service.sleepStateMisses == 1, 15_000);
        assertFalse(service.sleepStateUnsupported);
        service.coordinator.execute(() -> service.requestSleepState(false));
        ServiceHarness.await(() -> harness.app.getSharedPreferences("live-service", 0)
                .getBoolean("sleepStateUnsupported_band-1", false), 15_000);
        assertTrue(service.sleepStateUnsupported);
    }

    /** The night-stats tick made due and run on the coordinator; then waits for the stats it asked. */
    private static void nightStatsTick(BandLiveService service) throws Exception {
        service.coordinator.submit(() -> {
            service.nextNightStatsAt = System.nanoTime();
            service.tick();
        }).get();
        ServiceHarness.await(() -> !service.realtimeStatsStopPending, 5_000);
    }

    @Test
    public void withoutTheSleepStateAQuietHourHoldsTheHistoryAndNewStepsEndIt() throws Exception {
        protectionWindowAroundNow();
        bandWithoutSleepState();
        harness.app.getSharedPreferences("live-service", 0).edit().putBoolean("sleepStateUnsupported_band-1", true).commit();
        AtomicInteger steps = new AtomicInteger(1000);
        harness.band.on(8, 45, (band, command) -> band.push(msg(1, 8, 2, 47, 10, msg(39, msg(1, steps.get())))));
        BandLiveService.start(harness.app);
        BandLiveService service = harness.runStartedServices();
        ServiceHarness.await(() -> service.commands != null && service.quietStepsValue == 1000
                && !service.realtimeStatsStopPending, 10_000);
        nightStatsTick(service);
        assertFalse(service.nightQuietResult);
        // An hour on, no new steps.
        service.coordinator.submit(() -> service.quietSampleAtMs -= 3_600_000L).get();
        nightStatsTick(service);
        assertTrue(service.nightQuietResult);
        assertEquals("ACCEPTED", BandLiveService.requestSync(harness.app, "night"));
        harness.runStartedServices();
        ServiceHarness.await(() -> broadcast(BandLiveService.SYNC_FAILED) != null, 5_000);
        assertEquals("HISTORY_SYNC_QUEUED", broadcast(BandLiveService.SYNC_FAILED).getStringExtra("syncError"));
        // New steps: the next sample's stats bring them, the one after sees them.
        steps.set(1500);
        nightStatsTick(service);
        nightStatsTick(service);
        assertFalse(service.nightQuietResult);
    }

    @Test
    public void hostKeepAliveClaimsAtMostOncePer15Seconds() {
        AtomicLong last = new AtomicLong();
        assertTrue(HostKeepAlive.claim(last, 10_000));
        assertFalse(HostKeepAlive.claim(last, 24_999));
        assertTrue(HostKeepAlive.claim(last, 25_000));
    }

    @Test
    public void relayTakesOnlyPlausibleFixes() {
        WorkoutLocationRelay relay = new WorkoutLocationRelay(harness.app, null, null);
        relay.enabled = true;
        relay.state = 2;
        relay.acceptFix(fix(31.23, 121.47, 60f), WorkoutLocationRelay.FREE_MS, false);
        assertEquals(null, relay.lastFix);
        relay.acceptFix(fix(31.23, 121.47, 8f), WorkoutLocationRelay.FREE_MS, false);
        assertNotNull(relay.lastFix);
        // One second on: 0.001° of latitude (about 111 m) is too fast; 15 m less accurate is too weak.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        relay.acceptFix(fix(31.231, 121.47, 8f), WorkoutLocationRelay.FREE_MS, false);
        assertEquals(31.23, relay.lastFix.latitude, 1e-9);
        relay.acceptFix(fix(31.23001, 121.47, 23f), WorkoutLocationRelay.FREE_MS, false);
        assertEquals(31.23, relay.lastFix.latitude, 1e-9);
        relay.acceptFix(fix(31.23001, 121.47, 9f), WorkoutLocationRelay.FREE_MS, false);
        assertEquals(31.23001, relay.lastFix.latitude, 1e-9);
    }

    /** The varint field of that number in a protobuf message, or -1. */
    private static long varint(byte[] message, int number) throws java.io.IOException {
        com.google.protobuf.CodedInputStream in = com.google.protobuf.CodedInputStream.newInstance(message);
        for (int tag; (tag = in.readTag()) != 0; ) {
            if (tag == (number << 3)) return in.readUInt64();
            in.skipField(tag);
        }
        return -1;
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
