package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merged by the shrinker: the app's log, the root shell, module receipts and MAC comparison.
 */
public final class MacIds {
    /** Held while the module receipts are read or rewritten. */
    public static final Object LOCK = new Object();
    private static final Object LOG_LOCK = new Object();
    private static final long LOG_MAX_BYTES = 512L * 1024L;

    /** Appends one timestamped line to the app's log file and to logcat; never throws. */
    public static void line(Context context, String message) {
        Log.i("OplusBandBridge", message);
        synchronized (LOG_LOCK) {
            try {
                File log = new File(context.getNoBackupFilesDir(), "bridge.log");
                // One older generation is kept beside the current file.
                if (log.length() > LOG_MAX_BYTES) log.renameTo(new File(log.getPath() + ".1"));
                try (FileOutputStream out = new FileOutputStream(log, true)) {
                    out.write((Instant.now() + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /** Logs a device-log pull's start with the app's version. */
    public static void start(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception unknown) {
            version = "unknown";
        }
        line(context, "DEVICE_LOG_PULL start version=" + version);
    }

    /** Protocol traces go to logcat only, at debug level. */
    public static void trace(Context context, String message) {
        Log.d("OplusBandBridge", message);
    }

    /** Runs the command through su -c and returns its standard output; a non-zero exit throws. */
    public static byte[] rootBytes(String command) throws IOException {
        Process process = new ProcessBuilder("su", "-c", command)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        process.getOutputStream().close();
        byte[] output;
        try (InputStream in = process.getInputStream()) {
            output = in.readAllBytes();
        }
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException interrupted) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("ROOT_INTERRUPTED");
        }
        if (exit != 0) throw new IOException("ROOT_EXIT " + exit);
        return output;
    }

    /** The non-blank lines of the text, stripped. */
    public static ArrayList<String> lines(String text) {
        ArrayList<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.isBlank()) lines.add(line.strip());
        }
        return lines;
    }

    /** Writes the bytes to a temporary file in dir, then renames it over destination. */
    public static void write(File dir, File destination, byte[] value) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("DIRECTORY_NOT_CREATED");
        File temporary = File.createTempFile(destination.getName(), ".tmp", dir);
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(value);
                out.getFD().sync();
            }
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            temporary.delete();
        }
    }

    /** The receipts stored as one JSON object of items; an empty or unparsable value gives none. */
    public static ArrayList<ModuleReceiptStore.Receipt> parseList(String json) {
        ArrayList<ModuleReceiptStore.Receipt> receipts = new ArrayList<>();
        if (json == null || json.isBlank()) return receipts;
        try {
            JSONObject data = new JSONObject(json);
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                JSONObject item = data.optJSONObject(keys.next());
                if (item == null) continue;
                receipts.add(new ModuleReceiptStore.Receipt(item.optString("package", ""),
                        item.optString("process", ""), item.optString("state", ""),
                        item.optString("version", ""), item.optString("boot", ""),
                        item.optLong("at", 0L), item.optString("error", "")));
            }
        } catch (JSONException error) {
            receipts.clear();
        }
        return receipts;
    }

    /** LOADED, INITIALIZED or INIT_FAILED in any case and spacing; anything else is blank. */
    public static String normalizedState(String state) {
        String upper = state == null ? "" : state.strip().toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "LOADED", "INITIALIZED", "INIT_FAILED" -> upper;
            default -> "";
        };
    }

    /** Drops control characters and keeps at most max code points; null gives "". */
    public static String clean(String value, int max) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        value.strip().codePoints().filter(c -> !Character.isISOControl(c)).limit(max)
                .forEach(out::appendCodePoint);
        return out.toString();
    }

    /** The system's boot count, which changes on every boot; "" when the system has none. */
    public static String currentBootId(Context context) {
        int count = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        return count < 0 ? "" : Integer.toString(count);
    }

    /** Two MAC addresses name the same device; a blank one matches nothing. */
    public static boolean same(String mac, String other) {
        return mac != null && other != null && !mac.isBlank()
                && mac.strip().equalsIgnoreCase(other.strip());
    }

    /** Mi Fitness's product rows, each {model, sku, kind, url}, read as the binding import reads its database. */
    public static ArrayList<String[]> productConfig(Context context) throws MiFitnessDatabase.Failure {
        return MiFitnessDatabase.read(context, database -> {
            ArrayList<String[]> rows = new ArrayList<>();
            try (Cursor row = database.rawQuery("SELECT model, sku, kind, url FROM product", null)) {
                while (row.moveToNext()) {
                    rows.add(new String[] {MiFitnessDatabase.text(row, 0), MiFitnessDatabase.text(row, 1),
                            MiFitnessDatabase.text(row, 2), MiFitnessDatabase.text(row, 3)});
                }
            }
            return rows;
        });
    }

    /** The preview of that sku, else the model's row without a sku; null when neither is listed. */
    public static MiProductImage.Choice choose(ArrayList<String[]> config, String modelId, String sku) {
        for (String source : new String[] {"sku", "model"}) {
            String wanted = source.equals("sku") ? sku : "";
            for (String[] row : config) {
                if (row[0].equals(modelId) && row[1].equals(wanted) && row[2].equals("preview")) {
                    return new MiProductImage.Choice(row[3], source);
                }
            }
        }
        return null;
    }

    /** A zip of the app's logs in the cache's shared folder, plus voice-samples unless redact is set. */
    public static File export(Context context, boolean redact) throws IOException {
        File dir = new File(context.getCacheDir(), "device-logs");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("EXPORT_DIRECTORY_FAILED");
        File zip = new File(dir, "debug-" + System.currentTimeMillis() + ".zip");
        File files = context.getNoBackupFilesDir();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            synchronized (LOG_LOCK) {
                for (String name : new String[] {"bridge.log.1", "bridge.log"}) add(out, new File(files, name), name);
            }
            File[] samples = redact ? null : new File(files, "voice-samples").listFiles();
            if (samples != null) for (File sample : samples) add(out, sample, "voice-samples/" + sample.getName());
        }
        return zip;
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (!file.isFile()) return;
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }
}
