/*
 * Runs the module's start as a Robolectric test that prints instead of asserting. It registers the
 * band, adds two host device rows, seeds jobs, then loads the module into each target in
 * EnvironmentTargets.ALL through LSPosedHost. After loading, it drives each process:
 * com.heytap.health through its device tab, rows, device page, health import and notification
 * path; com.heytap.mydevices through its device space; com.coloros.alarmclock through an alarm the
 * band answers. Host methods are invoked through LSPosedHost.call. All passes share one app, so
 * state from one process carries into the next. At the end it prints the receipts stored in the
 * app's "module-receipts" preferences.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.database.Cursor;
import com.coloros.alarmclock.alert.Alarm;
import com.coloros.alarmclock.alert.AlarmAlert;
import com.heytap.databaseengine.HealthDataApi;
import com.heytap.health.account.sdk.AccountInfo;
import com.heytap.health.account.sdk.AccountSdk;
import com.heytap.health.device.flexadapter.refresh.EventType;
import com.heytap.health.device.tab.DeviceTabViewModel;
import com.heytap.health.device.tab.itemview.wearable.DeviceFirmwareUpdateItem;
import com.heytap.health.device.tab.itemview.wearable.DeviceNotificationItem;
import com.heytap.health.device.tab.itemview.wearable.DeviceWatchFaceItem;
import com.heytap.health.devicemanager.client.DMHeytap;
import com.heytap.health.devicemanager.client.DeviceBean;
import com.heytap.health.linkage.ui.DeviceDetailsViewModel;
import com.heytap.health.watch.commonnotification.HeytapNotificationListenerService;
import com.heytap.health.watch.commonnotification.HostNotification;
import com.heytap.health.watch.notification.impl.whitelist.NotificationRoomHolder;
import com.heytap.health.watch.transport.BTConnectionManager;
import com.heytap.health.watchpair.view.WatchView;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.data.ModuleReceiptStore;
import io.github.dorrovio.mibandoplusbridge.fly.hook.ModuleHarness;
import io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthDeviceHook;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthHealthImportHook;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import io.github.dorrovio.mibandoplusbridge.fly.service.EnvironmentTargets;
import io.github.dorrovio.mibandoplusbridge.fly.service.EnvironmentTargets$Target;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import jz.a0;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneAlarmTarget;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import standin.lsposed.LSPosedHost;

import static org.robolectric.Shadows.shadowOf;
import static standin.StandInBand.msg;
import static standin.lsposed.LSPosedHost.call;

/**
 * The module's start, run by the README's second start command: with a registered band, the stand-in LSPosed
 * loads the module into each scoped app as LSPosed would; in the stand-in OHealth it then drives each job once
 * and prints what the host shows. Prints the module's log and the app's module receipts. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    @Test
    public void start() throws Exception {
        // The Robolectric log is sent to stdout so the module's log lines appear in the printout.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ModuleHarness.registerBand(app);
        // The first row is another watch. The second is the band's MAC under the name "unknown",
        // so the tab and the lookup below print the names that end up on each.
        DMHeytap.managerApi.devices.add(new DeviceBean(ModuleHarness.OTHER_MAC, "Other watch", "other-id"));
        DMHeytap.managerApi.devices.add(new DeviceBean(ModuleHarness.BAND_MAC, "unknown", "host-id"));
        ModuleStartJobs.seed(app);
        // The targets load one after another in the same app and JVM, with no reset between them.
        for (EnvironmentTargets$Target target : EnvironmentTargets.ALL) {
            System.out.println("== process " + target.packageName);
            LSPosedHost host = ModuleHarness.start(app, target.packageName);
            System.out.println("module log: " + host.log.size() + " lines");
            if (target.packageName.equals("com.heytap.health")) {
                drive(app);
                driveNotifications(app);
                ModuleStartJobs.driveHealth(app, host);
            }
            if (target.packageName.equals("com.heytap.mydevices")) ModuleStartJobs.driveSpace(host);
            if (target.packageName.equals("com.coloros.alarmclock")) driveClock(app);
        }
        for (ModuleReceiptStore.Receipt receipt
                : MacIds.parseList(LocalPrefs.open(app, "module-receipts").getString("receipts", ""))) {
            System.out.println("receipt: " + receipt.packageName + " " + receipt.processName + " " + receipt.state
                    + " version=" + receipt.moduleVersion + " error=" + receipt.error);
        }
    }

    private static void drive(Application app) {
        String band = ModuleHarness.BAND_MAC;
        DeviceTabViewModel tab = new DeviceTabViewModel();
        // refresh runs through the host, so the module's hooks take part in building mDeviceList.
        call(tab, "refresh");
        for (Object row : tab.mDeviceList) {
            DeviceBean device = (DeviceBean) row;
            System.out.println("device tab row: " + device.mDeviceName + " " + device.mMac);
        }
        System.out.println("lookup " + band + ": " + ((DeviceBean) call(DMHeytap.managerApi, "getDeviceByMac", band)).mDeviceName);

        DeviceWatchFaceItem watchFace = new DeviceWatchFaceItem(app, band);
        DeviceFirmwareUpdateItem update = new DeviceFirmwareUpdateItem(app, band);
        // Each item's initData gets an argument of the type it takes: an empty map for the watch
        // face and Unit for the update row.
        call(watchFace, "initData", Map.of());
        call(update, "initData", Unit.INSTANCE);
        // The interceptEvent result shows whether the click was taken before the host handles it.
        System.out.println("watch-face row: visibility=" + watchFace.getItemView().getVisibility() + " event taken="
                + call(watchFace, "interceptEvent", EventType.CLICK));
        call(update, "itemClick");
        // clicks counts the clicks that reached the update row's own handler.
        System.out.println("update row: visibility=" + update.getItemView().getVisibility() + " host clicks=" + update.clicks);

        call(new DeviceNotificationItem(app, band), "itemClick");
        Intent page = shadowOf(app).getNextStartedActivity();
        // "nothing" is printed when the row started no activity.
        System.out.println("notification row opens: " + (page == null ? "nothing" : page.getComponent().getClassName()));

        DeviceDetailsViewModel details = new DeviceDetailsViewModel(band, "band-9-id");
        call(details, "onDevice", new a0(band, "band-9-id"));
        System.out.println("device page image: " + details.mImageLiveData.getValue().getIcon2DUrl());
        WatchView watch = new WatchView(app, band);
        // The .invalid domain cannot resolve, so nothing is fetched. The printout shows which URL
        // the view ended on and whether it has a drawable.
        call(watch, "setImageUrl", "https://catalogue.invalid/2d.png", "https://catalogue.invalid/3d.png");
        System.out.println("watch view draws: " + watch.shownUrl + " drawable=" + (watch.image.getDrawable() != null));

        // sign-in and the data API start the health import's pass over the app's health queue
        call(AccountSdk.class, "init", app);
        call(AccountSdk.class, "onAccountInfo", new AccountInfo("ssoid-start", null));
        call(HealthDataApi.class, "get", app);
        OHealthHealthImportHook hook = (OHealthHealthImportHook) HookRuntime.carried.get("import");
        // This waits up to 20 s until the import trigger is neither scheduled nor running.
        ServiceHarness.await(() -> !hook.trigger.scheduled && !hook.trigger.running, 20_000);
        // The count is read from OHealth's health_data table after the pass, next to the published
        // account and the last failure.
        try (Cursor rows = HealthDataApi.get(app).db.rawQuery("SELECT COUNT(*) FROM health_data", null)) {
            rows.moveToFirst();
            System.out.println("health import: account=" + hook.host.publishedAccount + " OHealth rows=" + rows.getInt(0)
                    + " failure=" + hook.lastFailure);
        }
    }

    /** Part B: a bond cancel, a policy switch flipped, and a host notification posted and removed with the band's session open. */
    private static void driveNotifications(Application app) throws Exception {
        BluetoothDevice band = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ModuleHarness.BAND_MAC);
        // The printout shows what cancelBond returns for the band's device.
        System.out.println("cancelBond of the band: " + call(new BTConnectionManager(), "cancelBond", band));

        call(NotificationRoomHolder.INSTANCE, "setPackageSwitchStatus", "screen_on_push", true);
        // The clock moves 500 ms and the hook's worker looper is idled, so the work the switch
        // queued there runs before the prefs are printed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        shadowOf(OHealthDeviceHook.worker.getLooper()).idle();
        System.out.println("notification-settings: " + app.getSharedPreferences("notification-settings", 0).getAll());

        try (ServiceHarness service = new ServiceHarness()) {
            service.registerBand();
            BandLiveService.start(app);
            service.awaitSession();
            // The notification comes from com.example.chat with id 5 and uid 10200, and its user
            // handle is derived from that uid.
            StatusBarNotification row = new StatusBarNotification("com.example.chat", "com.example.chat", 5, null, 10200,
                    0, new Notification.Builder(app, "chat").setContentTitle("hi").setContentText("there").build(),
                    UserHandle.getUserHandleForUid(10200), null, System.currentTimeMillis());
            HostNotification posted = new HostNotification(row, 3, "Chat");
            HeytapNotificationListenerService listener = new HeytapNotificationListenerService();
            call(listener, "notificationPosted", posted);
            // This waits for a type-7 command, then, after the removal, for one with subtype 1.
            // The printout reads subtype 0 as the posted title and any other subtype as a dismiss
            // id.
            ServiceHarness.await(() -> service.band.received.stream().anyMatch(c -> c.getType() == 7), 20_000);
            call(listener, "notificationRemoved", posted);
            ServiceHarness.await(() -> service.band.received.stream().anyMatch(c -> c.getType() == 7 && c.getSubtype() == 1), 20_000);
            service.band.received.stream().filter(c -> c.getType() == 7).forEach(c -> System.out.println("band receives 7/"
                    + c.getSubtype() + ": " + (c.getSubtype() == 0 ? c.getNotification().getNotification2().getNotification3().getTitle()
                    : "dismiss id " + c.getNotification().getNotificationDismiss().getNotificationId().getId())));
        }
        // the seeded band again (the link re-seeded ServiceHarness.MAC), so the device space shows its cards' band
        ModuleHarness.registerBand(app);
    }

    /** The clock rings alarm 7 with the band's session open; the band snoozes it. */
    private static void driveClock(Application app) throws Exception {
        try (ServiceHarness service = new ServiceHarness()) {
            service.registerBand();
            BandLiveService.start(app);
            service.awaitSession();
            // The time is today at 07:00 in the system zone, as epoch milliseconds.
            long seven = LocalDate.now().atTime(7, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            call(AlarmAlert.INSTANCE, "ring", new Alarm(7, seven, "起床"));
            // This waits up to 20 s for the band to receive command 17/16, then reads the phone
            // alarm carried in it.
            XiaomiProto$PhoneAlarmTarget alarm = service.band.await(17, 16, 20_000).getSchedule().getPhoneAlarmOperation().getPhoneAlarm();
            // alertTime is in epoch seconds, so it is turned back into a local time of day for the
            // printout.
            System.out.println("band receives 17/16: alarm " + alarm.getId() + " at "
                    + java.time.Instant.ofEpochSecond(alarm.getAlertTime()).atZone(ZoneId.systemDefault()).toLocalTime() + " " + alarm.getLabel());
            // The band sends back a message built with msg. The wait below ends once AlarmAlert
            // records its second call after the ring.
            service.band.push(msg(1, 17, 2, 16, 19, msg(16, msg(1, 1, 2, msg(1, 7)))));
            ServiceHarness.await(() -> AlarmAlert.INSTANCE.calls.size() == 2, 20_000);
            System.out.println("clock: " + AlarmAlert.INSTANCE.calls + " ringing=" + AlarmAlert.INSTANCE.ringing);
        }
    }
}
