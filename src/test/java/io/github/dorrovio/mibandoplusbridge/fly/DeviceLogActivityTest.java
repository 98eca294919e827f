/*
 * Drives DeviceLogActivity against a ServiceHarness band and the live service. The tests cover a
 * full pull with its copies in the cache, Downloads and a share chooser, and the status hints read
 * from live-status.txt. They also cover a second pull refused while one is held, cancel, and a
 * band's failure code. Finally they exercise the progress text, the size and MIME helpers, and the
 * stream-timeout check run directly on a hand-built session task. The harness lives per test
 * instance and is closed after each test.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue$Work;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive$Progress;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveSessionTask;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device-log screen's jobs: the band's log pulled over the mass channel, published to Downloads, shared. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLogActivityTest {
    private final ServiceHarness harness = new ServiceHarness();

    @After
    public void close() {
        // Closing the harness here ends the band and service work of one test before the next test
        // starts.
        harness.close();
    }

    /** A log.tar.gz with a/app.txt and b/c.log. */
    static byte[] logArchive() throws Exception {
        // Tar inside gzip. Each entry's size must be set before putArchiveEntry because the tar
        // header carries it. Closing the tar stream also finishes the gzip stream, so the byte
        // array holds a complete archive.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            for (String name : new String[] {"a/app.txt", "b/c.log"}) {
                byte[] content = ("log of " + name + "\n").getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Order matters here: the band is registered, the service is started and its session awaited,
     * and only then is the screen opened. The pull button becoming enabled, within 5 s, is the
     * screen's sign that it sees the link.
     */
    private DeviceLogActivity connectedScreen() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        DeviceLogActivity activity = screen();
        ServiceHarness.await(() -> activity.pull.isEnabled(), 5_000);
        return activity;
    }

    /** The screen as the tools row starts it. */
    private DeviceLogActivity screen() {
        return Robolectric.buildActivity(DeviceLogActivity.class,
                new Intent(harness.app, DeviceLogActivity.class)).setup().get();
    }

    /**
     * Checks that the intent is a chooser wrapping a SEND of application/zip, and returns that
     * SEND's stream URI.
     */
    private static Uri sharedUri(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void aPullIsSavedToDownloadsSharedAndSharedAgain() throws Exception {
        byte[] log = logArchive();
        harness.band.serveDeviceLog("log.tar.gz", log, 3, 0);
        DeviceLogActivity activity = connectedScreen();
        activity.pull.performClick();
        // pulling turns false when the job ends, whether it succeeded or failed. The wait is
        // capped at 20 s.
        ServiceHarness.await(() -> !activity.pulling, 20_000);

        // One pull directory under cache/device-logs holds the band's archive byte for byte, next
        // to a browse zip.
        File[] pulls = new File(harness.app.getCacheDir(), "device-logs").listFiles();
        assertEquals(1, pulls.length);
        assertArrayEquals(log, Files.readAllBytes(new File(pulls[0], "log.tar.gz").toPath()));
        assertTrue(new File(pulls[0], "log-browse.zip").isFile());
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = harness.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        assertEquals(4, rows.size());
        // Every Downloads row sits under a folder named by eight digits, a dash and six digits,
        // inside the app's device-logs path.
        assertTrue(rows.stream().allMatch(path -> path.matches("Download/Miband-OPlusBridge/device-logs/\\d{8}-\\d{6}/.*")));

        // The pull itself starts a chooser for the browse zip, served under the file provider's
        // device-logs path and the pull directory's name.
        Uri shared = sharedUri(shadowOf(activity).getNextStartedActivity());
        assertEquals("content://io.github.dorrovio.mibandoplusbridge.fly.files/device-logs/" + pulls[0].getName()
                + "/log-browse.zip", shared.toString());
        activity.share.performClick();
        // The share button shares the same URI again without starting a new pull.
        assertEquals(shared, sharedUri(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void theScreenFollowsTheBandAndReconnectAsksTheService() throws Exception {
        DeviceLogActivity activity = screen();
        // With no band registered, the chip shows its waiting text and pull stays disabled.
        // Reconnect then only writes a hint to the status line.
        assertEquals("等待连接", activity.deviceChip.getText().toString());
        assertFalse(activity.pull.isEnabled());
        activity.reconnect.performClick();
        assertEquals("先连接手环，再回来拉取设备日志。", activity.status.getText().toString());

        harness.registerBand();
        File liveStatus = new File(harness.app.getNoBackupFilesDir(), "live-status.txt");
        // Each code written to live-status.txt maps to its own hint. refreshDevice reads the file
        // again on every call.
        String[][] hints = {{"UNPROVISIONED", "到「设置 → 绑定与设备信息」重新导入绑定即可连接"},
                {"NATIVE_OWNERSHIP_REQUIRED", "点「同步剩余项目」重新接管"},
                {"OBSERVED_PROFILE_REQUIRED", "到「设置 → 调试与日志」采集连接参数后即可连接"},
                {"LINK_TIMEOUT", "手环靠近手机后会自动连接"}, {"BLUETOOTH_DISABLED", "打开蓝牙即可连接"}};
        for (String[] hint : hints) {
            Files.writeString(liveStatus.toPath(), hint[0]);
            activity.refreshDevice();
            assertEquals(hint[1], activity.status.getText().toString());
        }
        // While not connected, reconnect stays visible and pull stays disabled.
        assertEquals(View.VISIBLE, activity.reconnect.getVisibility());
        assertFalse(activity.pull.isEnabled());

        // ACCEPTED: the service is asked to sync (the not-connected hint stays until it links)
        activity.reconnect.performClick();
        // peekNextStartedService does not consume the intent. It shows that reconnect started the
        // service with ACTION_SYNC.
        assertEquals(BandLiveService.ACTION_SYNC, shadowOf(harness.app).peekNextStartedService().getAction());
        harness.awaitSession();
        activity.refreshDevice();
        assertEquals("已连接", activity.deviceChip.getText().toString());
        // The detail line shows the harness band's battery level once linked.
        assertTrue(activity.deviceDetail.getText().toString().contains("电量 57%"));
        assertTrue(activity.pull.isEnabled());
    }

    @Test
    public void withBluetoothOffTheHintSaysSoUntilALinkOpens() throws Exception {
        harness.registerBand();
        BluetoothAdapter adapter = harness.app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is switched off before the service starts, so its first attempt writes the
        // disabled code. runStartedServices then runs that start.
        shadowOf(adapter).setEnabled(false);
        BandLiveService.start(harness.app);
        harness.runStartedServices();
        File liveStatus = new File(harness.app.getNoBackupFilesDir(), "live-status.txt");
        // The screen reads the status on setup, so it is opened only after the file is non-empty.
        ServiceHarness.await(() -> liveStatus.length() > 0, 5_000);
        assertEquals("打开蓝牙即可连接", screen().status.getText().toString());
        // Bluetooth back on; a start retries at once.
        shadowOf(adapter).setEnabled(true);
        BandLiveService.start(harness.app);
        harness.awaitSession();
        // An open session leaves live-status.txt empty, which is the state with no hint.
        assertEquals(0, liveStatus.length());
    }

    @Test
    public void aHeldPullBlocksASecondOneAndCancelFailsItsWaitingWork() throws Exception {
        DeviceLogActivity activity = connectedScreen();
        activity.pull.performClick();
        // The click sets pulling at once, so the first pull holds the receive before the second
        // screen tries.
        assertTrue(activity.pulling);
        DeviceLogActivity second = screen();
        second.pull.performClick();
        ServiceHarness.await(() -> !second.pulling, 5_000);
        // The second screen's pull ends quickly with DEVICE_LOG_RECEIVE_ACTIVE while the first
        // pull is still held.
        assertTrue(second.status.getText().toString().contains("DEVICE_LOG_RECEIVE_ACTIVE"));

        // The progress dialog's negative button cancels the held pull.
        activity.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServiceHarness.await(() -> !activity.pulling, 10_000);
        assertTrue(activity.status.getText().toString().contains("DEVICE_LOG_CANCELLED"));
        assertTrue(activity.pull.isEnabled());
        LiveCommandQueue$Work[] left = BandLiveService.instance.commands.work.toArray(new LiveCommandQueue$Work[0]);
        // No work left in the command queue waits on response type 2, subtype 81. Cancel must have
        // failed that waiting work rather than left it queued.
        for (LiveCommandQueue$Work work : left) assertFalse(work.responseType == 2 && work.responseSubtype == 81);
    }

    @Test
    public void aBusyBandEndsThePullWithItsCode() throws Exception {
        harness.band.serveDeviceLog("log.tar.gz", new byte[16], 1, 3);
        DeviceLogActivity activity = connectedScreen();
        activity.pull.performClick();
        ServiceHarness.await(() -> !activity.pulling, 10_000);
        // The status line ends the pull with the band's own code as DEVICE_LOG_DEVICE_BUSY.
        assertTrue(activity.status.getText().toString().contains("DEVICE_LOG_DEVICE_BUSY"));
    }

    @Test
    public void progressSizesTypesAndTheStreamTimeout() throws Exception {
        DeviceLogActivity activity = screen();
        // pulling is set by hand, as a running pull would set it, so that progress updates fed in
        // directly are applied.
        activity.pulling = true;
        activity.applyTransferProgress(new XiaomiMassReceive$Progress(3, 8, 1_572_864L, "log.tar.gz"));
        // 3 of 8 pieces is 37.5%, shown as 37%. 1,572,864 bytes is 1.5 × 1,048,576, shown as 1.5
        // MB.
        assertTrue(activity.status.getText().toString().endsWith("3/8 片 · 37% · 1.5 MB"));
        activity.applyTransferProgress(new XiaomiMassReceive$Progress(3, 8, 2_000L, "log.tar.gz"));
        // A later update with fewer bytes still ends in 1.5 MB, so the shown size keeps the
        // earlier, larger value.
        assertTrue(activity.status.getText().toString().endsWith("37% · 1.5 MB"));
        // 1025 bytes shows as 2 KB, so a size just over 1024 is rounded up to the next whole KB.
        assertEquals("2 KB", DeviceLogActivity.size(1025));
        File misnamed = new File(harness.app.getCacheDir(), "log.zip");
        Files.write(misnamed.toPath(), logArchive());
        // The MIME type follows the content: gzip bytes under a .zip name still give
        // application/gzip.
        assertEquals("application/gzip", DeviceLogActivity.logMime(misnamed));

        // the band took the export 61 s ago and sent nothing since
        XiaomiMassReceive receive = new XiaomiMassReceive();
        receive.completion = new CompletableFuture<>();
        // The task's fields are set by hand: first is the receive's completion, startedAt is 62 s
        // ago, third is the receive itself, and fourth holds a nanoTime stamp.
        BandLiveSessionTask watchdog = new BandLiveSessionTask((byte) 0);
        watchdog.first = receive.completion;
        watchdog.startedAt = System.nanoTime() - 62_000_000_000L;
        watchdog.diagnosticClient = new SppDiagnosticClient(harness.app);
        watchdog.third = receive;
        watchdog.fourth = new AtomicLong(System.nanoTime() - 59_000_000_000L);
        // run is called directly, once, on the test thread. With fourth 59 s old, the completion
        // stays pending.
        watchdog.run();
        assertFalse(receive.completion.isDone());
        watchdog.fourth = new AtomicLong(System.nanoTime() - 61_000_000_000L);
        watchdog.run();
        // With fourth 61 s old, the same run fails the receive with the stream timeout. The limit
        // on fourth's age therefore lies between 59 and 61 s.
        assertEquals("DEVICE_LOG_STREAM_TIMEOUT", receive.failureCode);
    }
}
