/*
 * Exercises the module's music, find-phone, lock-screen metric, home reload, login logging and
 * device-space jobs inside the host process, with a registered band reporting 4500 steps and a
 * heart rate of 72 at 5000 ms. The host classes record sent music, find-phone calls and the last
 * music state in static fields that outlive a test, so setup clears them before start. Broadcasts
 * from the app side reach the host only after the main looper idles, so every dispatch is followed
 * by an idle. The private helpers either deliver such broadcasts, search the module's log, or read
 * and reseed the values the lock-screen provider serves.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.app.Application;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import com.heytap.health.account.AccountSettings;
import com.heytap.health.account.LoginActivity;
import com.heytap.health.home.card.HomeCardViewModel;
import com.heytap.health.lockscreen.LockScreenDataProvider;
import com.heytap.health.watch.commonsync.util.FindPhoneUtil;
import com.heytap.health.watch.music.MusicControlListener;
import com.heytap.mydevices.card.DeviceCard;
import com.heytap.mydevices.card.DeviceCardManager;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.notify.FindPhone;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NativeMusic;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import java.util.List;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$MusicInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import standin.lsposed.LSPosedHost;

import static io.github.dorrovio.mibandoplusbridge.fly.hook.ModuleHarness.BAND_MAC;
import static io.github.dorrovio.mibandoplusbridge.fly.hook.ModuleHarness.OTHER_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.lsposed.LSPosedHost.call;

/** Part C's jobs in the stand-in OHealth and device space: music, find phone, metrics, reload, space card, logs. */
@RunWith(RobolectricTestRunner.class)
public class ModuleMusicMetricsTest {
    private Application app;
    private LSPosedHost host;
    private AudioManager audio;

    @Before
    public void load() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ModuleHarness.registerBand(app);
        // These writes replace the registration's 4321 steps and add a heart reading before start,
        // so the first snapshot already carries them.
        LocalPrefs.Editor band = LocalPrefs.open(app, "band-state").edit();
        band.putInt("dailySteps", 4500);
        band.putInt("heartRate", 72);
        band.putLong("heartRateAtMs", 5000L);
        band.commit();
        // Cleared before start so that each test counts only the calls it causes itself.
        MusicControlListener.INSTANCE.sent.clear();
        FindPhoneUtil.INSTANCE.calls.clear();
        BandLiveService.lastMusic = null;
        host = ModuleHarness.start(app, "com.heytap.health");
        // Idling once lets whatever the start posted to the main looper run before any test acts.
        shadowOf(Looper.getMainLooper()).idle();
        audio = app.getSystemService(AudioManager.class);
    }

    /** The app's broadcast as the service sends it, delivered in the host process. */
    private void music(int key, int volume, boolean refresh) {
        NativeMusic.dispatch(app, key, volume, refresh);
        // Dispatch only posts the broadcast; the idle delivers it to the hooked listener before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean logged(String line) {
        // Matches a substring of each logged line, so lines with extra trailing fields still
        // count.
        return host.log.stream().anyMatch(entry -> entry.contains(line));
    }

    @Test
    public void theBandsMusicKeysAndVolumeReachTheHostsListener() {
        // Key 0 with no refresh must become a media key event with code 126 on the audio manager.
        music(0, 0, false);
        assertEquals(126, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());

        // The stream starts at 40 percent of its maximum so that one step up and one step down
        // both stay in range; for a maximum of 15 that is 6. A band volume of 80 then raises it to
        // 7, and 20 lowers it back to 6.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * 0.4f), 0);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        music(5, 80, false);
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        music(5, 20, false);
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aRefreshPublishesTheHostsMusicToTheApp() {
        // A refresh makes the module ask the host's listener for the whole music state, recorded
        // as one sent message starting with "total".
        music(0, 0, true);
        assertEquals(1, MusicControlListener.INSTANCE.sent.size());
        assertTrue(MusicControlListener.INSTANCE.sent.get(0).startsWith("total"));
        // The host's answer becomes the app's music message: state 1, volume 55, and the track and
        // artist copied as given.
        call(MusicControlListener.INSTANCE, "responseTotalInfo", 1, 55, "Song", "Singer", 12, 240);
        shadowOf(Looper.getMainLooper()).idle();
        XiaomiProto$MusicInfo info = BandLiveService.lastMusic.getMusic().getMusicInfo();
        assertEquals(1, info.getState());
        assertEquals(55, info.getVolume());
        assertEquals("Song", info.getTrack());
        assertEquals("Singer", info.getArtist());

        // Closing the host's music service resets the state to 0 and the track to empty, but keeps
        // the last volume of 55.
        call(MusicControlListener.INSTANCE.mMusicService, "close");
        shadowOf(Looper.getMainLooper()).idle();
        info = BandLiveService.lastMusic.getMusic().getMusicInfo();
        assertEquals(0, info.getState());
        assertEquals(55, info.getVolume());
        assertEquals("", info.getTrack());
    }

    @Test
    public void findPhoneRingsAndStopsThroughTheHost() {
        // Each dispatch needs an idle before the host acts on it. Start then stop must call the
        // host's ring, stop and volume restore in exactly that order.
        FindPhone.dispatch(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FindPhoneUtil.INSTANCE.ringing);
        FindPhone.dispatch(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("playRing", "stopPlayRing", "setVolumeToOrigin"), FindPhoneUtil.INSTANCE.calls);
    }

    private static String heart(LockScreenDataProvider lock) {
        Cursor cursor = (Cursor) call(lock, "queryHeartRate");
        // The provider's cursor must come back before its first row, at position -1; the helper
        // then reads column 0.
        assertEquals(-1, cursor.getPosition());
        cursor.moveToFirst();
        return cursor.getString(0);
    }

    private static Object steps(LockScreenDataProvider lock) {
        Cursor cursor = (Cursor) call(lock, "queryStep");
        assertEquals(-1, cursor.getPosition());
        cursor.moveToFirst();
        int column = cursor.getColumnIndex("step");
        // The step column is read by its type because the host's field may hold a Long or a
        // String, and the served value keeps whichever it had.
        return cursor.getType(column) == Cursor.FIELD_TYPE_STRING ? cursor.getString(column) : cursor.getLong(column);
    }

    @Test
    public void theLockScreenShowsTheBandsHeartRateAndSteps() {
        LockScreenDataProvider lock = new LockScreenDataProvider();
        // The host's own reading of 60 at 1000 ms is older than the band's 72 at 5000 ms, so the
        // band's value is served in the same JSON shape.
        lock.lastHeartRate = "{\"value\":60,\"timeStamp\":1000}";
        assertEquals("{\"value\":72,\"timeStamp\":5000}", heart(lock));
        assertTrue(logged("OHEALTH_LOCK_HEART served"));
        lock.step = 3000L;
        assertEquals(4500L, steps(lock));
    }

    /** Seeds the band's readings and has the module fetch the card again. */
    private void band(int heartRate, long atMs, int steps) {
        LocalPrefs.Editor band = LocalPrefs.open(app, "band-state").edit();
        band.putInt("heartRate", heartRate);
        band.putLong("heartRateAtMs", atMs);
        band.putInt("dailySteps", steps);
        band.commit();
        // fetch makes the module read the card again, so the new readings take effect without
        // restarting the host.
        OHealthDeviceHook.fetch();
    }

    @Test
    public void onlyAPlausibleNewerHeartRateAndStepCountReplaceTheHosts() {
        LockScreenDataProvider lock = new LockScreenDataProvider();
        lock.lastHeartRate = "{\"value\":60,\"timeStamp\":1000}";
        // A reading of 30 at 5000 ms, although newer, leaves the host's 60 served. So does 72 at
        // 500 ms, which is older than the host's 1000 ms. A count of 250000 steps is not served
        // over 3000, and 2000, below the host's 3000, does not replace it either, which keeps the
        // String type.
        band(30, 5000L, 250_000);
        assertEquals(lock.lastHeartRate, heart(lock));
        band(72, 500L, 250_000);
        assertEquals(lock.lastHeartRate, heart(lock));
        lock.step = 3000L;
        assertEquals(3000L, steps(lock));
        band(72, 500L, 2000);
        lock.step = "3000";
        assertEquals("3000", steps(lock));
    }

    @Test
    public void aReloadRunsEachHomeCardsReloadOnTheMainLooper() {
        HomeCardViewModel card = new HomeCardViewModel();
        call(card, "init");
        // The count is 1 right after the request and 2 only once the main looper idles, so the
        // reload is posted rather than run inline, and the posted run is recorded on the main
        // looper.
        OHealthHomeMetricHook.requestReload();
        assertEquals(1, card.loads);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, card.loads);
        assertSame(Looper.getMainLooper(), card.reloadLooper);
    }

    @Test
    public void loginScreensAndProcessKillsAreLogged() {
        // Logging out with the host's application logs the login start with its source, target and
        // action.
        call(new AccountSettings(), "logout", host.application);
        assertTrue(logged("OHEALTH_LOGIN_START from=HostApplication to=LoginActivity action=com.heytap.health.action.LOGIN"));
        // The cast passes one null argument instead of a null argument array to the varargs call.
        call(new LoginActivity(), "onCreate", (Object) null);
        assertTrue(logged("OHEALTH_LOGIN_SCREEN name=LoginActivity"));
        // quit must log a kill attributed to AccountSettings and also really kill the process,
        // which the Robolectric process shadow records.
        call(new AccountSettings(), "quit");
        assertTrue(logged("OHEALTH_PROCESS_EXIT kind=kill by=AccountSettings."));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theDeviceSpaceShowsOneCardOfTheBandFromTheSnapshot() throws Exception {
        // Battery 77 is written and fetched before the device-space process starts, so the card
        // lookups can report it.
        LocalPrefs.Editor band = LocalPrefs.open(app, "band-state").edit();
        band.putInt("battery", 77);
        band.commit();
        OHealthDeviceHook.fetch();
        DeviceCardManager space = DeviceCardManager.INSTANCE;
        // The space holds the other watch and two band entries whose MACs differ only in letter
        // case. After start one band card is left, the one the space named "Mi Band", so MACs are
        // compared without regard to case.
        space.cards.clear();
        space.cards.add(new DeviceCard(OTHER_MAC, "Other watch"));
        space.cards.add(new DeviceCard(BAND_MAC, "Mi Band"));
        space.cards.add(new DeviceCard(BAND_MAC.toLowerCase(), "unknown"));
        ModuleHarness.start(app, "com.heytap.mydevices");
        // Start work for this process runs on the module's worker looper, which must be idled
        // before the card list is checked.
        shadowOf(OHealthDeviceHook.worker.getLooper()).idle();
        assertEquals(2, space.cards.size());
        assertEquals("Mi Band", space.cards.get(1).mName);

        // Looked-up and shown cards for the band take the snapshot's name "Band 9" and battery 77,
        // while a card for the other MAC keeps its battery at -1.
        DeviceCard looked = (DeviceCard) call(space, "getCard", BAND_MAC);
        assertEquals("Band 9", looked.mName);
        assertEquals(77, looked.mBattery);
        DeviceCard shown = new DeviceCard(BAND_MAC, "");
        call(space, "showCard", shown);
        assertEquals("Band 9", shown.mName);
        DeviceCard other = new DeviceCard(OTHER_MAC, "Other watch");
        call(space, "showCard", other);
        assertEquals(-1, other.mBattery);
    }
}
