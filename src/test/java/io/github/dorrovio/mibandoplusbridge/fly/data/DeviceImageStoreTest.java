package io.github.dorrovio.mibandoplusbridge.fly.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpsServer server;

    /** Serves a PNG over HTTPS on this machine (a keytool-made certificate this process trusts). */
    private String servePng() throws Exception {
        File store = new File(Files.createTempDirectory("image-server").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "image", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "stand-in").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stand-in".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        Bitmap preview = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        preview.eraseColor(0xFF1A7F37);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/preview.png";
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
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
        ServiceHarness.await(() -> LocalPrefs.open(app, "device-image").json.optLong("version") == 1, 20_000);
        LocalPrefs image = LocalPrefs.open(app, "device-image");
        File file = new File(image.getString("file", ""));
        assertEquals("body-1.png", file.getName());
        byte[] signature = Arrays.copyOf(Files.readAllBytes(file.toPath()), 8);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, signature);
        assertEquals(OnboardingHarness.MODEL, image.getString("model", ""));
        assertEquals(OnboardingHarness.SKU, image.getString("sku", ""));
        assertEquals("preview", image.getString("pick", ""));
        assertEquals("sku", image.getString("source", ""));

        long now = System.currentTimeMillis();
        setTime(image, "lastAttemptMs", now - 7L * 3600 * 1000);
        assertFalse(DeviceImageStore.refreshIfNeeded(app));
        setTime(LocalPrefs.open(app, "device-image"), "fetchedAtMs", now - 31L * 24 * 3600 * 1000);
        setTime(LocalPrefs.open(app, "device-image"), "lastAttemptMs", now - 3600 * 1000);
        assertFalse(DeviceImageStore.refreshIfNeeded(app));
        assertEquals(1, fetches.get());
        assertEquals(1, LocalPrefs.open(app, "device-image").json.optLong("version"));
    }

    @Test
    public void aPlainHttpImageIsRefused() throws Exception {
        registeredBand("http://127.0.0.1:9/preview.png");
        assertFalse(DeviceImageStore.refreshIfNeeded(app));
        String log = new String(Files.readAllBytes(new File(app.getNoBackupFilesDir(), "bridge.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("bridge DEVICE_IMAGE_UNAVAILABLE IllegalStateException"));
    }
}
