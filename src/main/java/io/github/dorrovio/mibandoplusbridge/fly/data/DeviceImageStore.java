/*
 * Keeps one PNG preview image of the registered band on disk and fetches it again when the band's
 * model or sku changes, when the file is missing or empty, or when the copy is thirty days old.
 * requestRefresh hands the work to a single background thread that runs refreshIfNeeded. That
 * method reads the "band-state" and "device-image" prefs, applies a six-hour retry limit, and
 * records each attempt. It then gets a URL from MacIds.choose and passes it to download, which
 * checks and re-encodes the image. The new file is written under a fresh versioned name, and the
 * old file is deleted only after the prefs point to the new one.
 */
package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads and caches the product preview image of the registered band. */
public abstract class DeviceImageStore {
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 15 * 1000;
    /**
     * 30 days is 2,592,000,000 ms, which is more than Integer.MAX_VALUE, so the long literals keep
     * the product from overflowing.
     */
    private static final long VALID_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * Six hours is 21,600,000 ms. Failed fetches are not cached, so this gap is the only limit on
     * retries for the same model and sku.
     */
    private static final long RETRY_MS = 6L * 60L * 60L * 1000L;
    private static final long MAX_IMAGE_BYTES = 4L * 1024L * 1024L;
    /**
     * One thread runs refreshes one after another, so two refreshes never write the prefs or image
     * files at the same time.
     */
    public static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable));

    public static void requestRefresh(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The application context keeps the queued task from holding a short-lived context. The
        // passed context is used when getApplicationContext returns null.
        Context c = applicationContext != null ? applicationContext : context;
        EXECUTOR.execute(() -> refreshIfNeeded(c));
    }

    public static boolean refreshIfNeeded(Context context) {
        UserManager users = context.getSystemService(UserManager.class);
        // Before the user unlocks the device, credential-protected storage such as the files
        // directory cannot be used, so nothing is attempted.
        if (users == null || !users.isUserUnlocked()) {
            return false;
        }
        LocalPrefs state = LocalPrefs.open(context, "band-state");
        if (!state.json.optBoolean("registered", false)) {
            return false;
        }
        String modelId = state.getString("modelId", "");
        String sku = state.getString("sku", "");
        // A blank sku is accepted, but a model id is required.
        if (modelId.isBlank()) {
            return false;
        }

        LocalPrefs image = LocalPrefs.open(context, "device-image");
        boolean sameModel = modelId.equals(image.getString("model", ""))
                && sku.equals(image.getString("sku", ""));
        boolean currentKind = "preview".equals(image.getString("pick", ""));
        File current = new File(image.getString("file", ""));
        // A missing fetchedAtMs reads as 0, so its age is always past VALID_MS and the image is
        // fetched again.
        if (sameModel && currentKind && current.isFile() && current.length() > 0L
                && System.currentTimeMillis() - image.json.optLong("fetchedAtMs", 0L) < VALID_MS) {
            return false;
        }
        long lastAttempt = image.json.optLong("lastAttemptMs", 0L);
        // The limit applies only while the stored pick is "preview" and the last attempt was for
        // this exact model and sku. A new band skips the wait.
        if (modelId.equals(image.getString("attemptModel", ""))
                && sku.equals(image.getString("attemptSku", ""))
                && currentKind
                && lastAttempt > 0L
                && System.currentTimeMillis() - lastAttempt < RETRY_MS) {
            return false;
        }
        // The attempt is committed before any network work, so a failure or crash still counts
        // toward the six-hour wait.
        LocalPrefs.Editor attempt = image.edit();
        attempt.putLong("lastAttemptMs", System.currentTimeMillis());
        // Editor.put takes the value first and the key second, throughout this method.
        attempt.put(modelId, "attemptModel");
        attempt.put(sku, "attemptSku");
        attempt.commit();

        try {
            MiProductImage.Choice selected = MacIds.choose(MacIds.productConfig(context),
                    modelId, sku);
            if (selected == null) {
                MacIds.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE MI_PRODUCT_CONFIG_MISSING");
                return false;
            }
            byte[] png = download(selected.url);
            // Each success takes the next version, so a stored version of 3 writes body-4.png. The
            // file the prefs still point to is never overwritten.
            long version = image.json.optLong("version", 0L) + 1L;
            File directory = new File(context.getFilesDir(), "device-image");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                MacIds.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE DEVICE_IMAGE_STORE");
                return false;
            }
            File file = new File(directory, "body-" + version + ".png");
            // The bytes go to a .tmp file and are then renamed, so a partial write never appears
            // under the .png name.
            File temporary = new File(directory, "body-" + version + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(png);
            }
            if (!temporary.renameTo(file)) {
                temporary.delete();
                MacIds.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE DEVICE_IMAGE_STORE");
                return false;
            }
            // The previous path is read before the commit. It is deleted only after the commit
            // succeeds, so the prefs never point to a deleted file.
            String previous = image.getString("file", "");
            LocalPrefs.Editor editor = image.edit();
            editor.put(modelId, "model");
            editor.put(sku, "sku");
            editor.put("preview", "pick");
            editor.put(selected.url, "url");
            editor.put(selected.source, "source");
            editor.put(file.getAbsolutePath(), "file");
            editor.putLong("fetchedAtMs", System.currentTimeMillis());
            editor.putLong("version", version);
            boolean saved = editor.commit();
            if (!saved) {
                // When the commit fails, the prefs still name the old file, so only the new file
                // is removed.
                file.delete();
                MacIds.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE DEVICE_IMAGE_STORE");
                return false;
            }
            if (!previous.isEmpty() && !previous.equals(file.getAbsolutePath())) {
                new File(previous).delete();
            }
            MacIds.line(context, "bridge DEVICE_IMAGE source="
                    + selected.source + " version=" + version);
            return true;
        } catch (MiFitnessDatabase.Failure failure) {
            MacIds.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE ".concat(failure.code));
            return false;
        } catch (Exception error) {
            MacIds.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE "
                    + error.getClass().getSimpleName());
            return false;
        }
    }

    public static byte[] download(String url) throws IOException {
        URL imageUrl = new URL(url);
        // Non-HTTPS URLs are rejected before any connection is opened.
        if (!"https".equals(imageUrl.getProtocol())) {
            throw new IllegalStateException("DEVICE_IMAGE_URL");
        }
        HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("DEVICE_IMAGE_HTTP");
            }
            // getURL gives the address reached after redirects, which must still be HTTPS.
            if (connection.getURL() == null
                    || !"https".equals(connection.getURL().getProtocol())) {
                throw new IllegalStateException("DEVICE_IMAGE_URL");
            }
            String type = connection.getContentType();
            if (type == null
                    || !type.toLowerCase(Locale.ROOT).startsWith("image/")) {
                throw new IllegalStateException("DEVICE_IMAGE_TYPE");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8 * 1024];
                long total = 0L;
                int read;
                // Read up to the limit; any byte left afterwards means the image is too large.
                while (total < MAX_IMAGE_BYTES
                        && (read = input.read(buffer, 0,
                        (int) Math.min(buffer.length, MAX_IMAGE_BYTES - total))) >= 0) {
                    bytes.write(buffer, 0, read);
                    total += read;
                }
                // This extra single-byte read tells the cases apart. A body of exactly 4,194,304
                // bytes ends with -1 and passes, while one more byte fails.
                if (input.read() >= 0) {
                    throw new IllegalStateException("DEVICE_IMAGE_SIZE");
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass reads only the header, so the size is checked before any pixels are
            // allocated. A 4096x4096 ARGB_8888 bitmap already takes 64 MiB. Unreadable data leaves
            // the width at -1 and fails the check.
            bounds.inJustDecodeBounds = true;
            byte[] raw = bytes.toByteArray();
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            if (bounds.outWidth <= 0
                    || bounds.outHeight <= 0
                    || bounds.outWidth > 4096
                    || bounds.outHeight > 4096) {
                throw new IllegalStateException("DEVICE_IMAGE_BOUNDS");
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (bitmap == null) {
                throw new IllegalStateException("DEVICE_IMAGE_DECODE");
            }
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Re-encoding means the stored .png is PNG whatever format was downloaded. PNG is
                // lossless, so the quality value of 100 has no effect.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    return output.toByteArray();
                }
                throw new IllegalStateException("DEVICE_IMAGE_DECODE");
            } finally {
                // The pixel memory is freed whether compress succeeds or throws.
                bitmap.recycle();
            }
        } finally {
            // The connection is released on every path, including the size, type and decode
            // failures.
            connection.disconnect();
        }
    }
}
