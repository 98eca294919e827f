/*
 * Loads the module into the health host app with a band already registered, then checks each job
 * through the host's own classes. The jobs are the start receipt, the band merged into the device
 * manager's lists, the band's watch-face and firmware rows hidden and made inert, its notification
 * row sent to the native page, its device picture replaced by the card image, and a step change
 * reaching the snapshot. Setup runs before every test and seeds the host's device list before the
 * module starts, so each test sees that list after the module has had its say.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import com.heytap.health.device.flexadapter.refresh.EventType;
import com.heytap.health.device.tab.DeviceTabViewModel;
import com.heytap.health.device.tab.itemview.wearable.DeviceFirmwareUpdateItem;
import com.heytap.health.device.tab.itemview.wearable.DeviceNotificationItem;
import com.heytap.health.device.tab.itemview.wearable.DeviceWatchFaceItem;
import com.heytap.health.devicemanager.client.DMHeytap;
import com.heytap.health.devicemanager.client.DeviceBean;
import com.heytap.health.linkage.ui.DeviceDetailsViewModel;
import com.heytap.health.watchpair.view.WatchView;
import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.data.ModuleReceiptStore;
import java.util.List;
import java.util.Map;
import jz.a0;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.lsposed.LSPosedHost;

import static io.github.dorrovio.mibandoplusbridge.fly.hook.ModuleHarness.BAND_MAC;
import static io.github.dorrovio.mibandoplusbridge.fly.hook.ModuleHarness.OTHER_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.lsposed.LSPosedHost.call;

/** The module's jobs in the stand-in OHealth, loaded by the stand-in LSPosed with a registered band. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
    private Application app;

    @Before
    public void load() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ModuleHarness.registerBand(app);
        // The device list sits behind a static field on the host's client, so it is cleared first;
        // otherwise entries from an earlier test would still be there.
        DMHeytap.managerApi.devices.clear();
        DMHeytap.managerApi.devices.add(new DeviceBean(OTHER_MAC, "Other watch", "other-id"));
        // The host holds the band under its own name "unknown" and id "host-id"; the later checks
        // show these replaced by the registered "Band 9" and "band-9-id".
        DMHeytap.managerApi.devices.add(new DeviceBean(BAND_MAC, "unknown", "host-id"));
        // Start runs after both seedings, so the module's first load finds the band's prefs and
        // the host's two devices.
        ModuleHarness.start(app, "com.heytap.health");
    }

    @Test
    public void loadReportsInitializedWithTheVersion() {
        // The receipts are read straight from the stored prefs, so exactly one entry means exactly
        // one report was made during start, marked INITIALIZED with version 1.0.
        List<ModuleReceiptStore.Receipt> receipts =
                MacIds.parseList(LocalPrefs.open(app, "module-receipts").getString("receipts", ""));
        assertEquals(1, receipts.size());
        assertEquals("com.heytap.health", receipts.get(0).packageName);
        assertEquals("INITIALIZED", receipts.get(0).state);
        assertEquals("1.0", receipts.get(0).moduleVersion);
    }

    @Test
    public void theBandIsOneOfTheHostsDevices() {
        // The bound list still has two entries with the band second, so the band's host entry is
        // replaced where it stands rather than a second one being appended.
        List<?> bound = (List<?>) call(DMHeytap.managerApi, "getBoundDevices");
        assertEquals(2, bound.size());
        assertEquals("Band 9", ((DeviceBean) bound.get(1)).mDeviceName);
        assertEquals("Band 9", ((DeviceBean) call(DMHeytap.managerApi, "getDeviceByMac", BAND_MAC)).mDeviceName);
        // The online lookup by MAC returns the registered id, not the host's "host-id", while the
        // other watch's lookup is left as the host had it.
        assertEquals("band-9-id", ((DeviceBean) call(DMHeytap.managerApi, "getOnlineDevice", BAND_MAC)).mDeviceId);
        assertEquals("Other watch", ((DeviceBean) call(DMHeytap.managerApi, "getDeviceByMac", OTHER_MAC)).mDeviceName);

        // After the device tab refreshes, exactly one row carries the band's MAC and there are two
        // rows in all, so the merge adds no duplicate.
        DeviceTabViewModel tab = new DeviceTabViewModel();
        call(tab, "refresh");
        long bandRows = tab.mDeviceList.stream().filter(row -> BAND_MAC.equals(((DeviceBean) row).mMac)).count();
        assertEquals(1, bandRows);
        assertEquals(2, tab.mDeviceList.size());
    }

    @Test
    public void theBandsWatchFaceAndUpdateRowsAreHiddenAndInert() {
        // Rows built for the band's MAC must end up gone, with zero width and height, and swallow
        // clicks; the same calls on rows for the other MAC are the control.
        DeviceWatchFaceItem watchFace = new DeviceWatchFaceItem(app, BAND_MAC);
        DeviceFirmwareUpdateItem update = new DeviceFirmwareUpdateItem(app, BAND_MAC);
        call(watchFace, "initData", Map.of());
        call(update, "initData", Unit.INSTANCE);
        for (View view : new View[] {watchFace.getItemView(), update.getItemView()}) {
            assertEquals(View.GONE, view.getVisibility());
            assertEquals(0, view.getLayoutParams().height);
            assertEquals(0, view.getLayoutParams().width);
        }
        // A TRUE from interceptEvent means the click is consumed; together with the redirected
        // itemClick, neither row's own click counter moves.
        assertEquals(Boolean.TRUE, call(watchFace, "interceptEvent", EventType.CLICK));
        call(update, "itemClick");
        assertEquals(0, watchFace.clicks + update.clicks);

        // For the other watch the host's defaults hold: visible, a height of 120, no interception,
        // and one click per row, two in all.
        DeviceWatchFaceItem otherFace = new DeviceWatchFaceItem(app, OTHER_MAC);
        DeviceFirmwareUpdateItem otherUpdate = new DeviceFirmwareUpdateItem(app, OTHER_MAC);
        call(otherFace, "initView");
        call(otherUpdate, "initData", Unit.INSTANCE);
        assertEquals(View.VISIBLE, otherFace.getItemView().getVisibility());
        assertEquals(120, otherUpdate.getItemView().getLayoutParams().height);
        assertEquals(Boolean.FALSE, call(otherFace, "interceptEvent", EventType.CLICK));
        call(otherUpdate, "itemClick");
        assertEquals(2, otherFace.clicks + otherUpdate.clicks);
    }

    @Test
    public void theBandsNotificationRowOpensTheNativePage() {
        // The band's row starts the host's notification settings activity instead of running the
        // row's own click handler, which stays at zero.
        DeviceNotificationItem row = new DeviceNotificationItem(app, BAND_MAC);
        call(row, "itemClick");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.heytap.health.device.tab.notify.NotifySettingsActivity", started.getComponent().getClassName());
        assertEquals(0, row.clicks);
    }

    @Test
    public void theBandsDevicePageAndWatchViewShowTheCardsImage() {
        // The snapshot the module fetched names the card image as a content URI under the bridge's
        // device-card authority.
        String imageUri = OHealthDeviceHook.snapshot.getString("imageUri");
        assertTrue(imageUri.startsWith("content://io.github.dorrovio.mibandoplusbridge.fly.device-card/image"));
        // A page opened for the other device keeps its own image until onDevice reports the band's
        // MAC; after that it also shows the card image. A page opened for the band shows it at
        // once.
        DeviceDetailsViewModel page = new DeviceDetailsViewModel(OTHER_MAC, "other-id");
        call(page, "loadImage", "m", "sku", 1, false);
        assertFalse(imageUri.equals(page.mImageLiveData.getValue().getIcon2DUrl()));
        call(page, "onDevice", new a0(BAND_MAC, "band-9-id"));
        assertEquals(imageUri, page.mImageLiveData.getValue().getIcon2DUrl());
        DeviceDetailsViewModel bandPage = new DeviceDetailsViewModel(BAND_MAC, "band-9-id");
        call(bandPage, "loadImage", "m", "sku", 1, false);
        assertEquals(imageUri, bandPage.mImageLiveData.getValue().getIcon2DUrl());

        // The watch view ignores both catalogue URLs it is given, shows the card image URI instead
        // and actually loads a drawable.
        WatchView watch = new WatchView(app, BAND_MAC);
        call(watch, "setImageUrl", "https://catalogue.invalid/2d.png", "https://catalogue.invalid/3d.png");
        assertEquals(imageUri, watch.shownUrl);
        assertNotNull(watch.image.getDrawable());
    }

    @Test
    public void aCardChangeMakesTheModuleFetchTheSnapshotAgain() {
        // Recording 5000 steps through the repository changes the card, and the next read of the
        // band snapshot gives 5000 instead of the seeded 4321 without the test calling fetch.
        assertEquals(4321L, DexAnchors.band().getLong("stepsToday"));
        new BandStateRepository(app).recordDailySteps(5000, 0, System.currentTimeMillis(), true);
        assertEquals(5000L, DexAnchors.band().getLong("stepsToday"));
    }
}
