/*
 * Tests that the registered band's product image is fetched over HTTPS, saved as a PNG file with
 * its model, SKU, pick and source, and not fetched again while it is fresh or was tried recently;
 * a plain-HTTP URL is refused and logged. servePng encodes an 8×8 bitmap and serves it from a
 * local server that counts requests. registeredBand seeds the device records that point at that
 * URL. The first test triggers the fetch through the device card provider's snapshot call, and the
 * later checks call refreshIfNeeded directly.
 */
package io.github.dorrovio.mibandoplusbridge.fly.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;


import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;


import openai.VoiceApiServer;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The band's product image, fetched as the device card's snapshot asks for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceImageStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented by the server handler on each request; the first test expects exactly one fetch
     * overall.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Kept in a field so stopServer can close it after each test; it stays null in the HTTP test.
     */
    private VoiceApiServer server;

    /** Serves a PNG from the voice tests' HTTPS stand-in (VoiceApiServer) on this machine, which this process trusts. */
    private String servePng() throws Exception {
        // The PNG is built in memory and served byte for byte, with png.size() as the content
        // length.
        Bitmap preview = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        preview.eraseColor(0xFF1A7F37);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = VoiceApiServer.startTrusted("image-key");
        server.server.createContext("/preview.png", exchange -> {
            fetches.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        // The URL uses the port the server actually bound, so tests never clash on a fixed port.
        return "https://127.0.0.1:" + server.server.getAddress().getPort() + "/preview.png";
    }

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    private void registeredBand(String imageUrl) throws Exception {
        OnboardingHarness.seedMiFitness(ServiceHarness.KEY, imageUrl, ServiceHarness.MAC);
        MiFitnessDatabase.importBand(app, ServiceHarness.MAC);
        new BandStateRepository(app).registerDevice();
    }

    private static void setTime(LocalPrefs image, String key, long atMs) {
        LocalPrefs.Editor editor = image.edit();
        editor.putLong(key, atMs);
        editor.commit();
    }

    @Test
    public void theRegisteredBandsPreviewIsStoredAsAPngAndNotFetchedAgainWhileFreshOrJustTried() throws Exception {
        registeredBand(servePng());
        // the module's snapshot call asks for the picture, as it does in the host apps
        Robolectric.setupContentProvider(DeviceCardProvider.class, DeviceCardProvider.URI.getAuthority());
        app.getContentResolver().call(DeviceCardProvider.URI, "snapshot", null, null);
        // Polls for up to 20 000 ms until the image store records version 1, because the snapshot
        // call does not wait for the fetch.
        ServiceHarness.await(() -> LocalPrefs.open(app, "device-image").json.optLong("version") == 1, 20_000);
        LocalPrefs image = LocalPrefs.open(app, "device-image");
        File file = new File(image.getString("file", ""));
        assertEquals("body-1.png", file.getName());
        byte[] signature = Arrays.copyOf(Files.readAllBytes(file.toPath()), 8);
        // The first eight bytes of any PNG file are this fixed signature, so this proves a PNG was
        // written and not some other format.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, signature);
        assertEquals(OnboardingHarness.MODEL, image.getString("model", ""));
        assertEquals(OnboardingHarness.SKU, image.getString("sku", ""));
        assertEquals("preview", image.getString("pick", ""));
        assertEquals("sku", image.getString("source", ""));

        long now = System.currentTimeMillis();
        // Last attempt 25 200 000 ms (7 h) ago while fetchedAtMs is still fresh: refreshIfNeeded
        // returns false.
        setTime(image, "lastAttemptMs", now - 7L * 3600 * 1000);
        assertFalse(DeviceImageStore.refreshIfNeeded(app));
        // Now the image is 31 days old (2 678 400 000 ms) but the last attempt was only 3 600 000
        // ms ago; refreshIfNeeded still returns false, so the fetch count and version both stay at
        // 1.
        setTime(LocalPrefs.open(app, "device-image"), "fetchedAtMs", now - 31L * 24 * 3600 * 1000);
        setTime(LocalPrefs.open(app, "device-image"), "lastAttemptMs", now - 3600 * 1000);
        assertFalse(DeviceImageStore.refreshIfNeeded(app));
        assertEquals(1, fetches.get());
        assertEquals(1, LocalPrefs.open(app, "device-image").json.optLong("version"));
    }

    @Test
    public void aPlainHttpImageIsRefused() throws Exception {
        // The URL uses the http scheme; the refusal shows up as a false result and an
        // IllegalStateException line in bridge.log.
        registeredBand("http://127.0.0.1:9/preview.png");
        assertFalse(DeviceImageStore.refreshIfNeeded(app));
        String log = new String(Files.readAllBytes(new File(app.getNoBackupFilesDir(), "bridge.log").toPath()),
                StandardCharsets.UTF_8);
        // The whole log is the assertion message, so a failure shows what was logged instead.
        assertTrue(log, log.contains("bridge DEVICE_IMAGE_UNAVAILABLE IllegalStateException"));
    }
}
