/*
 * Helpers that seed band state and device-space cards, then drive the hooked host objects one by
 * one and print what each recorded. seed writes a current heart rate to the "band-state" store and
 * adds two cards under the band's MAC, and driveSpace later reads those cards back. driveHealth
 * runs the main looper between steps so that posted work has finished before its result is
 * printed. driveSpace runs the device hook's own worker looper instead. Nothing is asserted: the
 * caller judges the printed lines.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import com.heytap.health.account.AccountSettings;
import com.heytap.health.account.LoginActivity;
import com.heytap.health.home.card.HomeCardViewModel;
import com.heytap.health.lockscreen.LockScreenDataProvider;
import com.heytap.health.watch.commonsync.util.FindPhoneUtil;
import com.heytap.health.watch.music.MusicControlListener;
import com.heytap.mydevices.card.DeviceCard;
import com.heytap.mydevices.card.DeviceCardManager;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.hook.ModuleHarness;
import io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthHomeMetricHook;
import io.github.dorrovio.mibandoplusbridge.fly.notify.FindPhone;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NativeMusic;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import standin.lsposed.LSPosedHost;

import static org.robolectric.Shadows.shadowOf;
import static standin.lsposed.LSPosedHost.call;

/** Part C's jobs for ModuleStart: music, find phone, lock-screen metrics, home reload, login and exit log, the device space. */
final class ModuleStartJobs {
    private ModuleStartJobs() {
    }

    /** The band's heart rate and the space's cards, one of them a duplicate of the band's. */
    static void seed(Application app) {
        LocalPrefs.Editor band = LocalPrefs.open(app, "band-state").edit();
        band.putInt("heartRate", 72);
        // The heart-rate time is the current clock, so the reading is as recent as the test run.
        band.putLong("heartRateAtMs", System.currentTimeMillis());
        band.commit();
        // Both cards share one MAC and the second is named "unknown"; driveSpace prints how many
        // cards remain for the band and which name getCard returns.
        DeviceCardManager.INSTANCE.cards.add(new DeviceCard(ModuleHarness.BAND_MAC, "Mi Band"));
        DeviceCardManager.INSTANCE.cards.add(new DeviceCard(ModuleHarness.BAND_MAC, "unknown"));
    }

    /**
     * Runs every task queued on Robolectric's paused main looper, so work posted by a dispatch
     * happens before the next line reads its effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void driveHealth(Application app, LSPosedHost host) {
        idle();
        // The same dispatch is sent with the last flag false and then true, with zeros in the
        // other two arguments.
        NativeMusic.dispatch(app, 0, 0, false);
        NativeMusic.dispatch(app, 0, 0, true);
        idle();
        // call invokes responseTotalInfo reflectively on the listener singleton; the idle after it
        // lets any posted reply run before sent is printed.
        call(MusicControlListener.INSTANCE, "responseTotalInfo", 1, 60, "Track", "Artist", 30, 200);
        idle();
        System.out.println("music to the watch: " + MusicControlListener.INSTANCE.sent);
        // lastMusic can stay null if nothing reached the service, which is printed as "none".
        System.out.println("app's music state: " + (BandLiveService.lastMusic == null ? "none"
                : BandLiveService.lastMusic.getMusic().getMusicInfo().getTrack()));
        FindPhone.dispatch(app, true);
        FindPhone.dispatch(app, false);
        idle();
        System.out.println("find phone: " + FindPhoneUtil.INSTANCE.calls);

        LockScreenDataProvider lock = new LockScreenDataProvider();
        lock.lastHeartRate = "{\"value\":60,\"timeStamp\":1000}";
        lock.step = 3000L;
        // Both queries are called reflectively, and each cursor is moved to its first row before a
        // column is read.
        Cursor heart = (Cursor) call(lock, "queryHeartRate");
        heart.moveToFirst();
        Cursor steps = (Cursor) call(lock, "queryStep");
        steps.moveToFirst();
        System.out.println("lock screen: heart " + heart.getString(0) + " steps " + steps.getLong(steps.getColumnIndex("step")));
        HomeCardViewModel card = new HomeCardViewModel();
        call(card, "init");
        // The reload is requested after init, so the card already exists when the reload is
        // posted; loads counts what reached it.
        OHealthHomeMetricHook.requestReload();
        idle();
        System.out.println("home card loads: " + card.loads);

        // Logout, a login screen created with a null bundle and quit run in that order; whatever
        // the module logs for them ends up in host.log.
        call(new AccountSettings(), "logout", host.application);
        call(new LoginActivity(), "onCreate", (Object) null);
        call(new AccountSettings(), "quit");
        for (String line : host.log) System.out.println("module log: " + line);
    }

    static void driveSpace(LSPosedHost host) {
        // The device hook does its work on its own worker thread, so that looper is run rather
        // than the main one before the card is read.
        shadowOf(io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthDeviceHook.worker.getLooper()).idle();
        DeviceCard card = (DeviceCard) call(DeviceCardManager.INSTANCE, "getCard", ModuleHarness.BAND_MAC);
        System.out.println("device space: " + DeviceCardManager.INSTANCE.cards.size() + " card(s) of the band; shown as "
                + card.mName + " battery=" + card.mBattery + " connected=" + card.mConnected);
    }
}
