/*
 * Hosts the screen that pulls a log bundle off a connected band and shares it. onCreate builds the
 * device, log-content and action cards, registers stateObserver on DeviceCardProvider.URI and
 * starts a two-second refresh loop. refreshDevice then rebuilds the device card from the
 * band-state prefs whenever that observer fires, the loop ticks or the activity resumes. Button
 * presses and timers run as DeviceLogScreenAction instances bound to this activity. A started pull
 * sets pulling, opens a progress dialog and feeds polled progress into applyTransferProgress. View
 * work runs on the main Handler, while the single worker thread takes the save step that
 * DeviceLogSaveTask hands over.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.content.ClipData;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.hchen.himiuix.widget.MiuixTextView;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandCatalog;
import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.NamedThreadFactory;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive$Progress;
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen;
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen$ActionRow;
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen$MiuixCard;
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen$Tone;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fields are public because the helper classes in this package (DeviceLogScreenAction,
 * DeviceLogSaveTask, LineAndProgressConsumer, ResultForwarder) read and write them directly
 * instead of going through methods.
 */
public final class DeviceLogActivity extends AppCompatActivity {
    public static final int $r8$clinit = 0;
    public BridgeScreen screen;
    /**
     * These views are assigned in onCreate and read by refreshDevice, so refreshDevice must not
     * run before onCreate has built the screen; stateObserver is registered only after they are
     * set.
     */
    public MiuixTextView deviceTitle, deviceChip, deviceDetail, status;
    /**
     * refreshDevice and startPull toggle pull and reconnect; share starts hidden.
     */
    public BridgeScreen$ActionRow pull, reconnect, share;
    /**
     * progressStatus and progressBar point into the current pull dialog and are null whenever no
     * dialog is open, so readers outside startPull check for null first.
     */
    public TextView progressStatus;
    public LinearProgressIndicator progressBar;
    public AlertDialog progressDialog;
    /**
     * startPull sets pulling; while it is true, refreshDevice keeps the pull button disabled and
     * pollProgress keeps rescheduling itself. determinateStarted records whether the open dialog's
     * bar has already been switched to determinate 0..100 mode, and dismissProgressModal clears
     * it.
     */
    public boolean pulling, determinateStarted;
    /**
     * Single background thread for the save step; onDestroy shuts it down, after which the
     * executor rejects new tasks.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory((byte) 1));
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read by shareLast, and by refreshDevice, which writes no connection hint while it is
     * non-null.
     */
    public File lastBundle;
    /**
     * Starts at -1, and startPull resets it to -1, so the first progress of a transfer with
     * currentPart 0 still passes the forward-only check in applyTransferProgress.
     */
    public int lastProgressPart = -1;
    /**
     * Both runnables are fields so that removeCallbacks can find the exact instances posted
     * earlier; refreshTick reposts itself every 2000 ms and progressPoll every 200 ms.
     */
    public final DeviceLogScreenAction refreshTick = new DeviceLogScreenAction((byte) 0).bind(this);
    public final DeviceLogScreenAction progressPoll = new DeviceLogScreenAction((byte) 1).bind(this);
    /**
     * Built with the main Handler, so onChange, and therefore refreshDevice, runs on the UI
     * thread.
     */
    public final ContentObserver stateObserver = new ContentObserver(main) {
        @Override
        public void onChange(boolean selfChange) {
            refreshDevice();
        }
    };
    /**
     * Only feeds a log line in startPull, where it is zeroed and then incremented once.
     */
    public long progressNullCalls;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = BridgeScreen.attach(this, "\u62c9\u53d6\u8bbe\u5907\u65e5\u5fd7");
        BridgeScreen$MiuixCard device = screen.section("\u8bbe\u5907");
        deviceTitle = screen.title(device, "\u6b63\u5728\u8bfb\u53d6\u624b\u73af\u2026");
        deviceChip = screen.chip(device, "\u68c0\u67e5\u8fde\u63a5");
        deviceDetail = screen.caption(device, "");
        BridgeScreen$MiuixCard output = screen.section("\u65e5\u5fd7\u5185\u5bb9");
        screen.bodyText(output,
                "\u8bf7\u6c42\u624b\u73af\u5bfc\u51fa\u5b8c\u6574 log \u76ee\u5f55\uff0c\u7ecf\u53cd\u5411 MASS \u901a\u9053\u9010\u7247\u63a5\u6536\uff0c\u5e76\u4fdd\u5b58\u5230\u624b\u673a\u4e0b\u8f7d\u76ee\u5f55\u3002zip\u3001tar \u548c tar.gz \u5305\u4f1a\u540c\u65f6\u5c55\u5f00\u3002");
        screen.caption(output,
                "\u8bbe\u5907\u65e5\u5fd7\u7531\u624b\u73af\u751f\u6210\uff0c\u53ef\u80fd\u5305\u542b\u8fd0\u884c\u8bb0\u5f55\u548c\u5065\u5eb7\u76f8\u5173\u4fe1\u606f\uff1b\u5206\u4eab\u524d\u8bf7\u68c0\u67e5\u5185\u5bb9\u3002");
        BridgeScreen$MiuixCard actions = screen.section("\u64cd\u4f5c");
        pull = screen.action(actions, "\u5f00\u59cb\u62c9\u53d6",
                new DeviceLogScreenAction((byte) 2).bind(this), 1);
        reconnect = screen.action(actions, "\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5",
                new DeviceLogScreenAction((byte) 3).bind(this), 2);
        share = screen.action(actions, "\u518d\u6b21\u5206\u4eab\u4e0a\u6b21\u65e5\u5fd7",
                new DeviceLogScreenAction((byte) 4).bind(this), 2);
        // Hidden from the start; shareLast still checks lastBundle before sharing.
        share.setVisibility(View.GONE);
        status = screen.bodyText(actions, "\u6709\u5df2\u8fde\u63a5\u7684\u624b\u73af\u540e\u5373\u53ef\u5f00\u59cb\u3002");
        // Registered before the first refreshDevice call, so a change that lands right after the
        // initial read still triggers another refresh.
        getContentResolver().registerContentObserver(DeviceCardProvider.URI, false, stateObserver);
        refreshDevice();
        // Removing before posting leaves at most one pending tick. The first timed refresh runs
        // 2000 ms later, and each tick reschedules itself until the activity is destroyed.
        main.removeCallbacks(refreshTick);
        main.postDelayed(refreshTick, 2_000);
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed first so it does not outlive the window. Then the observer and
        // both pending runnables are removed so no later callback touches these views, and the
        // worker stops taking new tasks while any task already queued still runs.
        dismissProgressModal();
        getContentResolver().unregisterContentObserver(stateObserver);
        main.removeCallbacks(refreshTick);
        main.removeCallbacks(progressPoll);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-reads band state each time the screen returns to the foreground.
        refreshDevice();
    }

    /**
     * Called on the main thread by pollProgress. It drops the update when the activity is
     * destroyed, no pull is running or progress is null, and it accepts only parts beyond the last
     * one shown. Percent uses integer division capped at 100: part 3 of 8 gives 300 / 8 = 37, and
     * part 8 of 8 gives 100.
     */
    public final void applyTransferProgress(XiaomiMassReceive$Progress progress) {
        if (isDestroyed() || !pulling || progress == null) return;
        int currentPart = progress.currentPart;
        int totalParts = progress.totalParts;
        // only move forward; repeated polls of the same part are ignored
        if (totalParts <= 0 || currentPart <= lastProgressPart) return;
        lastProgressPart = currentPart;
        int percent = Math.min(100, currentPart * 100 / totalParts);
        MacIds.line(this, "UI_LOG_POLL part=" + currentPart + "/" + totalParts + " percent=" + percent
                + " view=" + (progressBar == null ? "null" : System.identityHashCode(progressBar)));
        // On the first accepted update for a dialog, the bar gets its wave dimensions from
        // resources, leaves indeterminate mode and is set to 0 of 100, so the following
        // setProgressCompat animates up from zero. determinateStarted limits this to once per
        // dialog.
        if (progressBar != null && !determinateStarted) {
            MacIds.line(this, "UI_LOG_APPLY firstValue percent=" + percent
                    + " oldIndeterminate=" + progressBar.isIndeterminate());
            // startPull set the wave speed to 0 while indeterminate; here it is restored from a
            // dimension resource.
            progressBar.setWaveAmplitude(getResources()
                    .getDimensionPixelSize(R.dimen.device_log_progress_wave_amplitude));
            progressBar.setWavelengthDeterminate(getResources()
                    .getDimensionPixelSize(R.dimen.device_log_progress_wavelength_determinate));
            progressBar.setWaveSpeed(getResources()
                    .getDimensionPixelSize(R.dimen.device_log_progress_wave_speed));
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgressCompat(0, true);
            determinateStarted = true;
            MacIds.line(this, "UI_LOG_APPLY determinateStarted id=" + System.identityHashCode(progressBar));
        }
        if (progressBar != null) progressBar.setProgressCompat(percent, true);
        // The text names the current file, the part count, the percent and the received size. It
        // goes to both the dialog and the status line, so status still shows it after
        // dismissProgressModal clears progressStatus.
        String text = "\u6b63\u5728\u63a5\u6536 " + progress.fileName + "\n"
                + currentPart + "/" + totalParts + " \u7247 \u00b7 " + percent + "% \u00b7 "
                + size(progress.bytes);
        if (progressStatus != null) progressStatus.setText(text);
        status.setText(text);
    }

    /**
     * Clears the fields before dismissing, so later polls and save steps see null views and skip
     * them. It also resets determinateStarted so the next dialog starts indeterminate. With no
     * dialog open, it only clears the fields.
     */
    public final void dismissProgressModal() {
        AlertDialog dialog = progressDialog;
        progressDialog = null;
        progressBar = null;
        progressStatus = null;
        determinateStarted = false;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Rebuilds the device card, the pull button, the reconnect row and, when idle and
     * disconnected, the status hint. It branches three ways: a locked user, a band that is not
     * registered, and a registered band whose details come from the band-state prefs. It runs on
     * the main thread from onCreate, onResume, the observer, the refresh tick, startPull and
     * reconnect.
     */
    public final void refreshDevice() {
        var tone = BridgeScreen$Tone.NEUTRAL;
        // Timer ticks and observer callbacks may arrive after destruction; returning here keeps
        // them off dead views.
        if (isDestroyed()) return;
        var userManager = getSystemService(UserManager.class);
        // While the user is still locked, the prefs are not read at all and the card shows fixed
        // locked-state texts with pull disabled. A missing UserManager is treated as unlocked.
        if (userManager != null && !userManager.isUserUnlocked()) {
            deviceTitle.setText("\u89e3\u9501\u540e\u8bfb\u53d6\u624b\u73af");
            screen.setChip(deviceChip, "\u5df2\u9501\u5b9a", tone);
            deviceDetail.setText("\u8bbe\u5907\u65e5\u5fd7\u9700\u8981\u5148\u89e3\u9501\u624b\u673a\u3002");
            pull.setEnabled(false);
            reconnect.setVisibility(View.GONE);
            return;
        }
        var repository = new BandStateRepository(this);
        boolean registered = false;
        // Any RuntimeException from the repository counts as not registered, so a failing read
        // shows the waiting state instead of throwing out of refreshDevice.
        try {
            registered = repository.isRegistered();
        } catch (RuntimeException ignored) {
        }
        if (!registered) {
            deviceTitle.setText("\u7b49\u5f85\u5df2\u8fde\u63a5\u7684\u624b\u73af");
            screen.setChip(deviceChip, "\u7b49\u5f85\u8fde\u63a5", tone);
            deviceDetail.setText("\u5148\u5728\u9996\u9875\u5bfc\u5165\u7ed1\u5b9a\u5e76\u6dfb\u52a0\u5230\u5065\u5eb7\uff0c\u518d\u56de\u6765\u62c9\u53d6\u8bbe\u5907\u65e5\u5fd7\u3002");
            pull.setEnabled(false);
            reconnect.setVisibility(View.GONE);
            return;
        }
        var prefs = LocalPrefs.open(this, "band-state");
        // The title uses BandCatalog's name for the stored modelId and name, and falls back to a
        // fixed label when that name comes back blank.
        var displayName = BandCatalog.displayName(prefs.getString("modelId", ""),
                prefs.getString("name", ""));
        // connected is read from the prefs JSON and defaults to false, which makes the chip
        // neutral and shows the reconnect row.
        boolean connected = prefs.json.optBoolean("connected", false);
        deviceTitle.setText(displayName.isBlank() ? "\u5df2\u767b\u8bb0\u624b\u73af" : displayName);
        screen.setChip(deviceChip, connected ? "\u5df2\u8fde\u63a5" : "\u7b49\u5f85\u8fde\u63a5",
                connected ? BridgeScreen$Tone.POSITIVE : tone);
        var detail = new StringBuilder();
        var modelId = prefs.getString("modelId", "");
        // verifiedFirmware wins over firmware; when both are missing the result is an empty
        // string, which hides the firmware line.
        var firmware = prefs.getString("verifiedFirmware", prefs.getString("firmware", ""));
        if (!modelId.isBlank()) detail.append("\u578b\u53f7 ").append(modelId);
        if (!firmware.isBlank()) {
            // A newline is added only when an earlier line exists. With a model and a battery
            // level but no firmware or sync time, detail holds exactly two lines.
            if (detail.length() > 0) detail.append("\n");
            detail.append("\u56fa\u4ef6 ").append(firmware);
        }
        // The default of -1, and any value outside 0..100, hides the battery line.
        int battery = prefs.json.optInt("battery", -1);
        if (battery >= 0 && battery <= 100) {
            if (detail.length() > 0) detail.append("\n");
            detail.append("\u7535\u91cf ").append(battery).append('%');
        }
        // A missing or zero lastSyncAtMs hides the sync line. Otherwise the time is shown with the
        // device's date format followed by its time format.
        long lastSync = prefs.json.optLong("lastSyncAtMs", 0);
        if (lastSync > 0) {
            if (detail.length() > 0) detail.append("\n");
            detail.append("\u4e0a\u6b21\u540c\u6b65 ")
                    .append(DateFormat.getMediumDateFormat(this).format(new Date(lastSync)))
                    .append(' ')
                    .append(DateFormat.getTimeFormat(this).format(new Date(lastSync)));
        }
        // An empty detail falls back to a fixed no-information text.
        deviceDetail.setText(detail.length() == 0
                ? "\u5c1a\u65e0\u9a8c\u8bc1\u8fc7\u7684\u8bbe\u5907\u4fe1\u606f\u3002" : detail.toString());
        // Pull is enabled only while connected and no pull is running; the reconnect row appears
        // only while disconnected.
        pull.setEnabled(connected && !pulling);
        reconnect.setVisibility(connected ? View.GONE : View.VISIBLE);
        // The connection hint is written only when the band is disconnected, no pull is running
        // and no earlier bundle is known, so it does not replace pull progress text during a
        // transfer.
        if (!connected && !pulling && lastBundle == null) {
            String statusCode = "";
            // the live service leaves its last failure code here
            File statusFile = new File(getNoBackupFilesDir(), "live-status.txt");
            // Only a file of 1 to 2048 bytes is read. A missing, empty, oversized or unreadable
            // file leaves the code empty, which selects the default hint.
            if (statusFile.isFile() && statusFile.length() > 0L
                    && statusFile.length() <= 2048L) {
                try {
                    statusCode = new String(Files.readAllBytes(
                            statusFile.toPath()), StandardCharsets.UTF_8).trim();
                } catch (Exception ignored) {
                }
            }
            // The binding and credential codes share one hint. The ownership, profile and
            // Bluetooth codes each get their own. Every other code, including the empty one, gets
            // the default hint.
            String hint = switch (statusCode == null ? "" : statusCode) {
                case "UNPROVISIONED", "BINDING_REGION", "BINDING_ADDRESS",
                     "BINDING_INCOMPLETE", "CREDENTIAL_REFRESH_REQUIRED",
                     "TOKEN_ENCODING_UNSUPPORTED" ->
                        "\u5230\u300c\u8bbe\u7f6e \u2192 \u7ed1\u5b9a\u4e0e\u8bbe\u5907\u4fe1\u606f\u300d\u91cd\u65b0\u5bfc\u5165\u7ed1\u5b9a\u5373\u53ef\u8fde\u63a5";
                case "NATIVE_OWNERSHIP_REQUIRED" ->
                        "\u70b9\u300c\u540c\u6b65\u5269\u4f59\u9879\u76ee\u300d\u91cd\u65b0\u63a5\u7ba1";
                case "OBSERVED_PROFILE_REQUIRED" ->
                        "\u5230\u300c\u8bbe\u7f6e \u2192 \u8c03\u8bd5\u4e0e\u65e5\u5fd7\u300d\u91c7\u96c6\u8fde\u63a5\u53c2\u6570\u540e\u5373\u53ef\u8fde\u63a5";
                case "BLUETOOTH_DISABLED" -> "\u6253\u5f00\u84dd\u7259\u5373\u53ef\u8fde\u63a5";
                default -> "\u624b\u73af\u9760\u8fd1\u624b\u673a\u540e\u4f1a\u81ea\u52a8\u8fde\u63a5";
            };
            // A blank hint falls back to a longer generic instruction.
            status.setText(hint.isBlank()
                    ? "\u624b\u73af\u8fde\u63a5\u5efa\u7acb\u540e\u5373\u53ef\u62c9\u53d6\u3002\u53ef\u70b9\u300c\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5\u300d\uff0c\u6216\u5728\u9996\u9875\u70b9\u300c\u7acb\u5373\u540c\u6b65\u300d\u3002"
                    : hint);
        }
    }

    /**
     * Shares the file through FileProvider with the authority package name plus ".files", using
     * logMime for the type. The ClipData and FLAG_GRANT_READ_URI_PERMISSION give the chosen app
     * read access to the content URI. A RuntimeException, such as getUriForFile's
     * IllegalArgumentException for a file outside the provider's paths or a missing target
     * activity, becomes a status message instead of propagating.
     */
    public final void share(File file) {
        try {
            var uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
            var intent = new Intent(Intent.ACTION_SEND)
                    .setType(logMime(file))
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT,
                            "\u7c73\u7cfb\u7a7f\u6234\u6865\u63a5\u00b7\u98de\u8dc3\u7248\u8bbe\u5907\u65e5\u5fd7");
            intent.setClipData(ClipData.newRawUri("device-log", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "\u5206\u4eab\u8bbe\u5907\u65e5\u5fd7"));
        } catch (RuntimeException ignored) {
            status.setText("\u65e5\u5fd7\u5df2\u4fdd\u5b58\u5728\u5e94\u7528\u7f13\u5b58\uff0c\u53ef\u7a0d\u540e\u70b9\u300c\u518d\u6b21\u5206\u4eab\u4e0a\u6b21\u65e5\u5fd7\u300d\u3002");
        }
    }

    /**
     * Prefers the file's leading bytes over its name, so a gzip stream named log.tar still gets
     * application/gzip. Without a known magic, or when the read fails or returns -1 for an empty
     * file, it falls back to the lowercased extension: report.TGZ gives application/gzip, and
     * data.bin gives application/octet-stream.
     */
    public static String logMime(File file) {
        try (var input = new FileInputStream(file)) {
            byte[] head = new byte[4];
            int count = input.read(head);
            // gzip magic 1f 8b, zip magic "PK"
            if (count >= 2 && (head[0] & 0xff) == 0x1f
                    && (head[1] & 0xff) == 0x8b) return "application/gzip";
            if (count >= 2 && head[0] == 0x50 && head[1] == 0x4b) return "application/zip";
        } catch (Exception ignored) {
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".tar")) return "application/x-tar";
        if (name.endsWith(".gz") || name.endsWith(".tgz")) return "application/gzip";
        return "application/octet-stream";
    }

    /**
     * Counts below 1024 print exactly. Counts below 1 MiB round up to whole kilobytes. Larger
     * counts print one decimal of mebibytes with Locale.ROOT, so the separator is always a dot.
     * For example, 1000 gives "1000 B", 1500 gives (1500 + 1023) / 1024 = 2, "2 KB", 1024 gives
     * 2047 / 1024 = 1, "1 KB", and 3145728 gives "3.0 MB".
     */
    public static String size(long bytes) {
        if (bytes < 1_024) return bytes + " B";
        if (bytes < 1_048_576) return ((bytes + 1_023) / 1_024) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }
}
