/*
 * Checks the module's notification and device work inside the host health app under Robolectric,
 * with a simulated band session from ServiceHarness. withBand registers the band, starts
 * BandLiveService, waits for its session and then starts the module in the host's process. Host
 * notifications are fed to the listener service with call, and awaitSent watches the commands the
 * band receives. Tests of the policy push step the fake clock with later, which also drains the
 * module's worker looper. Other tests cover the bond guards, the toast filter, the band's DND
 * reaching the phone and the device card in a second host process.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import com.heytap.health.base.utils.ToastUtil;
import com.heytap.health.devicemanager.client.DMHeytap;
import com.heytap.health.devicemanager.client.DeviceBean;
import com.heytap.health.watch.commonnotification.HeytapNotificationListenerService;
import com.heytap.health.watch.commonnotification.HostNotification;
import com.heytap.health.watch.notification.impl.whitelist.NotificationRoomHolder;
import com.heytap.health.watch.transport.BTConnectionManager;
import com.heytap.mydevices.card.DeviceCard;
import com.heytap.mydevices.card.DeviceCardManager;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import java.time.Duration;
import java.util.Set;
import java.util.function.Predicate;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification3;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.lsposed.LSPosedHost;

import static io.github.dorrovio.mibandoplusbridge.fly.hook.ModuleHarness.BAND_MAC;
import static io.github.dorrovio.mibandoplusbridge.fly.hook.ModuleHarness.OTHER_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInBand.msg;
import static standin.lsposed.LSPosedHost.call;

/**
 * Part B of the module in the stand-in OHealth: host notifications to the band, the policy push, the bond guards,
 * the toast filter, the band's DND set through OHealth; and the device space's card following the band.
 */
@RunWith(RobolectricTestRunner.class)
public class HostNotifyJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One listener per test instance, fed host notifications by hand.
     */
    private final HeytapNotificationListenerService listener = new HeytapNotificationListenerService();
    private ServiceHarness service;
    private LSPosedHost host;

    @Before
    public void clearHost() {
        // The room holder is a shared singleton, so its switches and apps are emptied before each
        // test.
        NotificationRoomHolder.INSTANCE.switches.clear();
        NotificationRoomHolder.INSTANCE.apps.clear();
    }

    @After
    public void close() {
        // Closes the band harness only when the test made one.
        if (service != null) service.close();
    }

    /** The band's session open, then OHealth started with the module. */
    private void withBand() throws Exception {
        // An existing harness is kept, so band answers scripted before withBand, as in the DND
        // test, stay in place.
        if (service == null) service = new ServiceHarness();
        service.registerBand();
        BandLiveService.start(app);
        service.awaitSession();
        host = ModuleHarness.start(app, "com.heytap.health");
    }

    private static HostNotification notification(String key, int importance, Notification content) {
        // A row from a chat package with uid 10200, id 5 and post time 1_000, paired with the
        // given importance and the app label "Chat".
        StatusBarNotification row = new StatusBarNotification("com.example.chat", "com.example.chat", 5, "tag", 10200,
                0, content, UserHandle.getUserHandleForUid(10200), null, 1_000L);
        // The key is set by reflection, replacing the one the constructor derives from the other
        // fields.
        ReflectionHelpers.setField(row, "key", key);
        return new HostNotification(row, importance, "Chat");
    }

    private Notification content(String title) {
        return new Notification.Builder(app, "chat").setContentTitle(title).setContentText("there").build();
    }

    private XiaomiProto$Command awaitSent(int subtype, Predicate<XiaomiProto$Command> which) {
        // Each poll moves the fake clock by 50 ms, for up to 20 s, until the band holds a type 7
        // command of the subtype that also passes which; tests use subtype 0 for a posted card and
        // 1 for its dismissal.
        ServiceHarness.await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return service.band.received.stream().anyMatch(c -> c.getType() == 7 && c.getSubtype() == subtype && which.test(c));
        }, 20_000);
        return service.band.received.stream()
                .filter(c -> c.getType() == 7 && c.getSubtype() == subtype && which.test(c)).findFirst().get();
    }

    private void awaitLog(String part) {
        // Polls the module's log for a line containing part, for up to 10 s.
        ServiceHarness.await(() -> host.log.stream().anyMatch(l -> l.contains(part)), 10_000);
    }

    /** Runs the module's worker to the fake clock's now, after moving it on. */
    private static void later(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // Idling the worker's looper runs whatever fell due at the new time, so delayed work fires
        // in step with the clock.
        shadowOf(OHealthDeviceHook.worker.getLooper()).idle();
    }

    @Test
    public void aHostNotificationReachesTheBandAndItsRemovalTakesItOff() throws Exception {
        withBand();
        HostNotification posted = notification("k1", 3, content("hi"));
        call(listener, "notificationPosted", posted);
        XiaomiProto$Notification3 card = awaitSent(0, c -> true).getNotification().getNotification2().getNotification3();
        // The module keeps the key-to-id mapping; the card's id must match it, and the dismissal
        // must name the same id and key.
        int id = (Integer) OHealthDeviceHook.HOST_NOTIFICATIONS.get("k1");
        assertEquals("com.example.chat", card.getPackage());
        assertEquals("k1", card.getKey());
        assertEquals(id, card.getId());
        assertEquals("Chat", card.getAppName());
        assertEquals("hi", card.getTitle());
        assertEquals("there", card.getBody());
        awaitLog("OHEALTH_NOTIFICATION_FORWARD removed=false call=false pkg=com.example.chat status=");

        call(listener, "notificationRemoved", posted);
        XiaomiProto$Command dismissal = awaitSent(1, c -> true);
        assertEquals(id, dismissal.getNotification().getNotificationDismiss().getNotificationId().getId());
        assertEquals("k1", dismissal.getNotification().getNotificationDismiss().getNotificationId().getKey());
        awaitLog("OHEALTH_NOTIFICATION_FORWARD removed=true");
        // Removal also drops the key from the mapping.
        assertFalse(OHealthDeviceHook.HOST_NOTIFICATIONS.containsKey("k1"));
    }

    @Test
    public void aConnectedCallReachesTheBandActive() throws Exception {
        withBand();
        Notification call = new Notification.Builder(app, "calls").setContentTitle("Anna")
                .setCategory(Notification.CATEGORY_CALL).setUsesChronometer(true).build();
        // Marked as an ongoing call; the card is expected to carry call state 2.
        call.extras.putInt(Notification.EXTRA_CALL_TYPE, Notification.CallStyle.CALL_TYPE_ONGOING);
        call(listener, "notificationPosted", notification("call", 4, call));
        XiaomiProto$Notification3 card = awaitSent(0, c -> true).getNotification().getNotification2().getNotification3();
        assertEquals("Anna", card.getTitle());
        assertEquals(2, card.getCallState());
    }

    @Test
    public void aLowImportanceNotificationIsDropped() throws Exception {
        host = ModuleHarness.start(app, "com.heytap.health");
        // Importance 2 is dropped and logged before anything is sent, so no band session is set up
        // here.
        call(listener, "notificationPosted", notification("quiet", 2, content("shh")));
        // Moves no time; it only drains the worker so the handling has run before the log is read.
        later(0);
        assertTrue(host.log.stream().anyMatch(l -> l.contains("OHEALTH_NOTIFICATION_DROP reason=importance level=2")));
        assertFalse(OHealthDeviceHook.HOST_NOTIFICATIONS.containsKey("quiet"));
        assertFalse(host.log.stream().anyMatch(l -> l.contains("OHEALTH_NOTIFICATION_FORWARD")));
    }

    @Test
    public void aSwitchChangePushesThePolicyOnceHalfASecondLater() throws Exception {
        host = ModuleHarness.start(app, "com.heytap.health");
        // One app switched on and one off; the push is expected to list them under packages and
        // closed.
        NotificationRoomHolder.INSTANCE.apps.add(new NotificationRoomHolder.App("com.example.chat", true));
        NotificationRoomHolder.INSTANCE.apps.add(new NotificationRoomHolder.App("com.example.shop", false));
        SharedPreferences settings = app.getSharedPreferences("notification-settings", 0);
        // Two changes close together; the push is expected half a second after the second, and
        // only once.
        call(NotificationRoomHolder.INSTANCE, "setPackageSwitchStatus", "main_switch", true);
        call(NotificationRoomHolder.INSTANCE, "setPackageSwitchStatus", "screen_on_push", false);
        // At 400 ms nothing has been written yet; the next 100 ms reaches 500 ms and the push,
        // with screenOnPush false.
        later(400);
        assertFalse(settings.contains("screenOnPush"));
        later(100);
        assertFalse(settings.getBoolean("screenOnPush", true));
        assertTrue(settings.getBoolean("enabled", false));
        assertEquals(Set.of("com.example.chat"), settings.getStringSet("packages", Set.of()));
        assertEquals(Set.of("com.example.shop"), settings.getStringSet("closed", Set.of()));
        // The first change's push is stale: one push only.
        assertEquals(1, host.log.stream().filter(l -> l.contains("OHEALTH_POLICY_PUSH main=true screen=false open=1 closed=1")).count());
    }

    @Test
    public void aPushWithoutTheSettingsHolderFailsAndIsRetried() throws Exception {
        host = ModuleHarness.start(app, "com.heytap.health");
        Context hostContext = OHealthDeviceHook.hostContext;
        // A loader that refuses the settings holder class, served by a context wrapper, makes the
        // push fail to load it.
        ClassLoader hiding = new ClassLoader(hostContext.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.endsWith(".NotificationRoomHolder")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        OHealthDeviceHook.hostContext = new ContextWrapper(hostContext) {
            @Override
            public ClassLoader getClassLoader() {
                return hiding;
            }
        };
        call(NotificationRoomHolder.INSTANCE, "setPackageSwitchStatus", "main_switch", false);
        later(500);
        assertTrue(host.log.stream().anyMatch(l -> l.contains("OHEALTH_POLICY_PUSH_FAILED java.lang.ClassNotFoundException")));
        // With the real context back and another second on the clock, the retried push goes
        // through with main=false.
        OHealthDeviceHook.hostContext = hostContext;
        later(1000);
        assertTrue(host.log.stream().anyMatch(l -> l.contains("OHEALTH_POLICY_PUSH main=false")));
        assertFalse(app.getSharedPreferences("notification-settings", 0).getBoolean("enabled", true));
    }

    @Test
    public void theBandsBondStaysAndItsRemovalIsRefused() throws Exception {
        ModuleHarness.registerBand(app);
        DMHeytap.managerApi.devices.clear();
        // The host's device manager lists the band's MAC before the module starts.
        DMHeytap.managerApi.devices.add(new DeviceBean(BAND_MAC, "unknown", "host-id"));
        host = ModuleHarness.start(app, "com.heytap.health");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BTConnectionManager link = new BTConnectionManager();
        // For the band, cancelBond and removeBond are refused with false and logged; for another
        // device both go through and are recorded in done.
        assertEquals(Boolean.FALSE, call(link, "cancelBond", adapter.getRemoteDevice(BAND_MAC)));
        assertEquals(Boolean.FALSE, call(link, "removeBond", adapter.getRemoteDevice(BAND_MAC)));
        assertTrue(host.log.stream().anyMatch(l -> l.contains("OHEALTH_BOND_GUARD cancelBond")));
        assertTrue(host.log.stream().anyMatch(l -> l.contains("OHEALTH_BOND_GUARD removeBond")));
        assertEquals(Boolean.TRUE, call(link, "cancelBond", adapter.getRemoteDevice(OTHER_MAC)));
        assertEquals(Boolean.TRUE, call(link, "removeBond", adapter.getRemoteDevice(OTHER_MAC)));
        assertEquals(2, link.done.size());
        // Removing the band from the device manager returns null and leaves the list at one
        // device.
        assertNull(call(DMHeytap.managerApi, "removeDevice", BAND_MAC));
        assertEquals(1, DMHeytap.managerApi.devices.size());
    }

    @Test
    public void ohealthsEnableAfterConnectedToastIsSuppressedForTheBand() throws Exception {
        ModuleHarness.registerBand(app);
        ModuleHarness.start(app, "com.heytap.health");
        // A toast with this exact text is suppressed, while any other, such as "Synced", still
        // shows.
        call(ToastUtil.class, "showToast", "连接设备后生效");
        assertEquals(0, ShadowToast.shownToastCount());
        call(ToastUtil.class, "showToast", "Synced");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theBandsDndReachesThePhoneThroughOHealthWithoutTheAppsPolicyAccess() throws Exception {
        service = new ServiceHarness();
        // The band answers the DND-sync query (2/14): sync on; the phone's state goes to it (2/15).
        service.band.on(2, 14, (band, command) -> band.push(msg(1, 2, 2, 14, 4, msg(35, msg(1, msg(1, 1))))));
        withBand();
        ServiceHarness.await(() -> service.band.received.stream().anyMatch(c -> c.getType() == 2 && c.getSubtype() == 15), 10_000);
        // The band turns its DND on (2/110, its manual rule on), past the 3 s after the phone's push.
        service.controller.get().lastDndSentNanos = System.nanoTime() - 3_500_000_000L;
        service.band.push(msg(1, 2, 2, 110, 4, msg(71, msg(1, msg(1, "manual", 2, 1, 3, 1)))));
        ServiceHarness.await(() -> ShadowLog.getLogsForTag("OplusBandBridge").stream()
                .anyMatch(item -> item.msg.contains("DND_FROM_BAND_HOST on=true applied=true")), 10_000);
        // The phone's interruption filter ends up at priority, set through the host, as the test's
        // name puts it, and not through the app's own policy access.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                app.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
    }

    private static DeviceCard spaceCard() {
        // Looks up the device space's card for the harness band's MAC.
        return (DeviceCard) call(DeviceCardManager.INSTANCE, "getCard", ServiceHarness.MAC);
    }

    @Test
    public void theDeviceSpacesCardFollowsTheBandOnceLoaded() throws Exception {
        service = new ServiceHarness();
        service.registerBand();
        // The module starts in the device-space process before the band's session opens; fetching
        // the card once loads it.
        ModuleHarness.start(app, "com.heytap.mydevices");
        spaceCard();
        BandLiveService.start(app);
        service.awaitSession();
        // Once the session is up, the card must follow the band: battery 57 and connected.
        ServiceHarness.await(() -> spaceCard().mBattery == 57, 10_000);
        assertTrue(spaceCard().mConnected);
    }
}
