package io.github.dorrovio.mibandoplusbridge.fly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
        harness.close();
    }

    /** A log.tar.gz with a/app.txt and b/c.log. */
    static byte[] logArchive() throws Exception {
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

    private DeviceLogActivity connectedScreen() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        DeviceLogActivity activity = Robolectric.buildActivity(DeviceLogActivity.class,
                new Intent(harness.app, DeviceLogActivity.class)).setup().get();
        ServiceHarness.await(() -> activity.pull.isEnabled(), 5_000);
        return activity;
    }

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
        ServiceHarness.await(() -> !activity.pulling, 20_000);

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
        assertTrue(rows.stream().allMatch(path -> path.matches("Download/Miband-OPlusBridge/device-logs/\\d{8}-\\d{6}/.*")));

        Uri shared = sharedUri(shadowOf(activity).getNextStartedActivity());
        assertEquals("content://io.github.dorrovio.mibandoplusbridge.fly.files/device-logs/" + pulls[0].getName()
                + "/log-browse.zip", shared.toString());
        activity.share.performClick();
        assertEquals(shared, sharedUri(shadowOf(activity).getNextStartedActivity()));
    }
}
