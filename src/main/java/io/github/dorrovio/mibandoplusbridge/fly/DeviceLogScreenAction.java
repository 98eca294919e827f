/*
 * Dispatches the log screen's timer and button work by kind: the two-second device refresh, the
 * 200 ms progress poll, starting a pull, asking the live service to reconnect and re-sharing the
 * last bundle. startPull checks band-state and sets up the modal and polling. requestDeviceLog
 * then registers a XiaomiMassReceive as the single BandLiveService.deviceLogReceiver, hands it to
 * the SPP client, starts a five-second watchdog and sends a type 2, subtype 80 command through the
 * live queue.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive$Progress;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveSessionTask;
import io.github.dorrovio.mibandoplusbridge.fly.service.TransferCompletion;
import io.github.dorrovio.mibandoplusbridge.fly.service.RequestSendFailure;

import java.io.File;
import java.lang.invoke.VarHandle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ReportData;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ReportData$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$System;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$System$Builder;

/**
 * One Runnable type for five jobs, picked by kind in run; instances are bound to the activity once
 * and may be reposted many times.
 */
public final class DeviceLogScreenAction implements Runnable {
    private DeviceLogActivity owner;
    private final byte kind;

    public DeviceLogScreenAction(byte kind) {
        this.kind = kind;
    }

    /**
     * The fence makes owner visible before the instance is posted or handed to a view listener.
     */
    DeviceLogScreenAction bind(DeviceLogActivity activity) {
        this.owner = activity;
        VarHandle.storeStoreFence();
        return this;
    }

    @Override
    public void run() {
        // Kinds 0 to 3 are listed; any other kind, including the 4 used in onCreate, re-shares the
        // last bundle.
        switch (kind) {
            case 0 -> refreshTick();
            case 1 -> pollProgress();
            case 2 -> startPull();
            case 3 -> reconnect();
            default -> shareLast();
        }
    }

    /**
     * Removing before reposting keeps at most one pending tick; once the activity is destroyed
     * nothing reposts, so the loop stops.
     */
    private void refreshTick() {
        var activity = owner;
        if (activity.isDestroyed()) return;
        activity.refreshDevice();
        activity.main.removeCallbacks(activity.refreshTick);
        activity.main.postDelayed(activity.refreshTick, 2_000);
    }

    /**
     * Reads latestProgress under the receiver's monitor. With no receiver registered, it applies
     * an all-zero progress, which applyTransferProgress drops because totalParts is 0. It reposts
     * itself every 200 ms until pulling turns false or the activity is destroyed.
     */
    private void pollProgress() {
        var activity = owner;
        if (activity.isDestroyed() || !activity.pulling) return;
        XiaomiMassReceive receiver = BandLiveService.deviceLogReceiver;
        XiaomiMassReceive$Progress progress;
        if (receiver == null) {
            progress = new XiaomiMassReceive$Progress(0, 0, 0L, "");
        } else {
            synchronized (receiver) {
                progress = receiver.latestProgress;
            }
        }
        activity.applyTransferProgress(progress);
        activity.main.postDelayed(activity.progressPoll, 200);
    }

    private void startPull() {
        var activity = owner;
        // A second press while a pull runs does nothing.
        if (activity.pulling) return;
        var prefs = LocalPrefs.open(activity, "band-state");
        // Both registered and connected must be true in band-state; otherwise status gets a fixed
        // text and the card is refreshed.
        if (!prefs.json.optBoolean("registered", false) || !prefs.json.optBoolean("connected", false)) {
            activity.status.setText("\u5148\u8ba9\u624b\u73af\u8fde\u4e0a\uff0c\u518d\u5f00\u59cb\u62c9\u53d6\u3002");
            activity.refreshDevice();
            return;
        }
        // pulling is set before any async work, so refreshDevice and further presses see the
        // running pull at once.
        activity.pulling = true;
        activity.pull.setEnabled(false);
        activity.pull.setText("\u6b63\u5728\u62c9\u53d6\u2026");
        activity.reconnect.setVisibility(View.GONE);
        activity.status.setText("\u6b63\u5728\u8bf7\u6c42\u624b\u73af\u51c6\u5907\u5b8c\u6574 log \u76ee\u5f55\u2026");
        // Any earlier dialog is dismissed before inflating, so the progress fields refer only to
        // the new views.
        activity.dismissProgressModal();
        var dialogView = activity.getLayoutInflater().inflate(
                R.layout.dialog_device_log_progress, null, false);
        activity.progressStatus = dialogView.findViewById(R.id.device_log_progress_status);
        activity.progressBar = dialogView.findViewById(R.id.device_log_progress);
        // Wave speed stays 0 while indeterminate; applyTransferProgress sets it from resources
        // when the first real part arrives.
        activity.progressBar.setWaveSpeed(0);
        activity.progressBar.setIndeterminate(true);
        activity.progressBar.setMax(100);
        activity.determinateStarted = false;
        activity.progressNullCalls = 0;
        MacIds.line(activity, "UI_LOG_MODAL open build=141"
                + " view=" + activity.progressBar.getClass().getName()
                + " id=" + System.identityHashCode(activity.progressBar));
        // The dialog is not cancelable, outside touches are ignored and PullDialogBackKeyBlocker
        // consumes the back key, so the negative button with DeviceLogCancelClick is the only way
        // for the user to close it.
        var builder = new MaterialAlertDialogBuilder(activity)
                .setTitle("\u6b63\u5728\u62c9\u53d6\u8bbe\u5907\u65e5\u5fd7")
                .setView(dialogView)
                .setCancelable(false)
                .setNegativeButton("\u53d6\u6d88\u62c9\u53d6",
                        new DeviceLogCancelClick());
        activity.progressDialog = builder.create();
        activity.progressDialog.setCanceledOnTouchOutside(false);
        activity.progressDialog.setOnKeyListener(new PullDialogBackKeyBlocker());
        activity.progressDialog.show();
        activity.progressNullCalls++;
        MacIds.line(activity, "UI_LOG_ACTIVITY null calls=" + activity.progressNullCalls
                + " viewId=" + (activity.progressBar == null ? 0 : System.identityHashCode(activity.progressBar)));
        activity.determinateStarted = false;
        if (activity.progressBar != null) {
            activity.progressBar.setWaveSpeed(0);
            activity.progressBar.setIndeterminate(true);
        }
        // Reset so that parts of the new transfer count from the beginning.
        activity.lastProgressPart = -1;
        // Any poll left from an earlier pull is removed, then polling starts immediately.
        activity.main.removeCallbacks(activity.progressPoll);
        activity.main.post(activity.progressPoll);
        MacIds.start(activity);
        // The kind-0 listener posts each progress to main; requestDeviceLog wraps it again so its
        // exceptions cannot reach the receiver.
        var progressListener = new LineAndProgressConsumer((byte) 0).bind(activity);
        BandLiveService service = BandLiveService.instance;
        SppDiagnosticClient client = service == null ? null : service.client;
        LiveCommandQueue queue = service == null ? null : service.commands;
        // With no service instance, the client and queue are null too, and requestDeviceLog
        // returns before reading service.stopRequested.
        CompletionStage stage = requestDeviceLog(activity, service, client, queue, progressListener);
        // Success and failure both reach the activity through ResultForwarder kind 0, which posts
        // them to main.
        stage.whenComplete(new ResultForwarder((byte) 0).bind(activity));
    }

    /**
     * Every early failure is returned as a failed future with a code message rather than thrown,
     * so the caller's whenComplete handles it like any transfer failure. The order matters: the
     * receiver is fully built, then registered as the only active one, then given to the client.
     * Only after that is the watchdog started and the export command sent.
     */
    private static CompletionStage requestDeviceLog(DeviceLogActivity activity, BandLiveService service,
            SppDiagnosticClient client, LiveCommandQueue queue,
            LineAndProgressConsumer progressListener) {
        if (client == null || queue == null || service.stopRequested) {
            return CompletableFuture.failedFuture(new IllegalStateException("LIVE_SESSION_REQUIRED"));
        }
        // Each pull gets its own cache subdirectory, named by the current time in milliseconds.
        File directory = new File(activity.getCacheDir(), "device-logs/" + System.currentTimeMillis());
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return CompletableFuture.failedFuture(new IllegalStateException("DEVICE_LOG_DIRECTORY_FAILED"));
        }
        var guardedListener = new LineAndProgressConsumer((byte) 3).bind(progressListener);
        XiaomiMassReceive receive = new XiaomiMassReceive();
        // All receiver fields are filled before the fence and the registration below, so other
        // threads that pick the receiver up from deviceLogReceiver see the filled fields.
        CompletableFuture completion = receive.completion = new CompletableFuture<>();
        receive.crc = new CRC32();
        receive.tail = new byte[4];
        receive.fileName = "";
        receive.latestProgress = new XiaomiMassReceive$Progress(0, 0, 0L, "");
        receive.directory = directory;
        receive.progress = guardedListener;
        VarHandle.storeStoreFence();
        // only one device log transfer may be active at a time
        synchronized (BandLiveService.DEVICE_LOG_LOCK) {
            if (BandLiveService.deviceLogReceiver != null) {
                return CompletableFuture.failedFuture(new IllegalStateException("DEVICE_LOG_RECEIVE_ACTIVE"));
            }
            BandLiveService.deviceLogReceiver = receive;
        }
        long startedAt = System.nanoTime();
        // activityMark holds the nanoTime of the last call the client made to receiveCallback, and
        // goes to the watchdog together with startedAt.
        AtomicLong activityMark = new AtomicLong(0L);
        try {
            Runnable receiveCallback = () -> activityMark.set(System.nanoTime());
            client.beginDeviceLogReceive(receive, receiveCallback);
        } catch (Exception exception) {
            synchronized (BandLiveService.DEVICE_LOG_LOCK) {
                if (BandLiveService.deviceLogReceiver == receive) {
                    BandLiveService.deviceLogReceiver = null;
                }
            }
            return CompletableFuture.failedFuture(exception);
        }
        MacIds.line(activity, "DEVICE_LOG_EXPORT request");
        CompletableFuture result = completion.toCompletableFuture();
        ScheduledExecutorService coordinator = service.coordinator;
        var watchdog = new BandLiveSessionTask((byte) 0);
        watchdog.first = result;
        watchdog.startedAt = startedAt;
        watchdog.diagnosticClient = client;
        watchdog.third = receive;
        watchdog.fourth = activityMark;
        VarHandle.storeStoreFence();
        // The watchdog first runs 5 s after scheduling and then every 5 s on the service
        // coordinator; its future goes to the cleanup callback below.
        ScheduledFuture watchdogFuture = coordinator.scheduleAtFixedRate(watchdog, 5L, 5L, TimeUnit.SECONDS);
        // The export request is a type 2, subtype 80 command carrying System report data;
        // DeviceLogCancelClick fails queued work expecting responseType 2, subtype 81.
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(2);
        command.setSubtype(80);
        XiaomiProto$System$Builder system = XiaomiProto$System.newBuilder();
        XiaomiProto$ReportData$Builder reportData = XiaomiProto$ReportData.newBuilder();
        ((XiaomiProto$ReportData) reportData.copyOnWriteInstance()).setType();
        ((XiaomiProto$System) system.copyOnWriteInstance()).setReportData((XiaomiProto$ReportData) reportData.build());
        command.setSystem(system);
        CompletionStage sent = queue.send((XiaomiProto$Command) command.build());
        // RequestSendFailure kind 1 watches the send stage and holds the result future, the client
        // and the receiver.
        var sendCallback = new RequestSendFailure((byte) 1);
        sendCallback.f$1 = result;
        sendCallback.f$0 = client;
        sendCallback.f$2 = receive;
        VarHandle.storeStoreFence();
        sent.whenComplete(sendCallback);
        var cleanup = new TransferCompletion((byte) 1);
        cleanup.f$0 = watchdogFuture;
        cleanup.f$1 = receive;
        cleanup.f$2 = client;
        cleanup.f$3 = activity;
        VarHandle.storeStoreFence();
        // The stage returned by whenComplete completes only after the cleanup action has run. The
        // activity's callback therefore sees the outcome after TransferCompletion kind 1 has been
        // given the watchdog future, receiver, client and activity.
        return result.whenComplete(cleanup);
    }

    /**
     * Maps the code returned by requestSync to a status text, with a default for any unlisted
     * code, then refreshes the card.
     */
    private void reconnect() {
        var activity = owner;
        String message = switch (BandLiveService.requestSync(activity)) {
            case "ACCEPTED" ->
                    "\u6b63\u5728\u91cd\u65b0\u8fde\u63a5\u624b\u73af\uff0c\u8fde\u63a5\u540e\u5373\u53ef\u5f00\u59cb\u62c9\u53d6\u3002";
            case "NATIVE_OWNERSHIP_REQUIRED" ->
                    "\u5f53\u524d\u7531\u5b98\u65b9\u5e94\u7528\u7ba1\u7406\u3002\u8bf7\u5728\u9996\u9875\u70b9\u300c\u7acb\u5373\u540c\u6b65\u300d\u91cd\u65b0\u63a5\u7ba1\u3002";
            case "DEVICE_NOT_REGISTERED" ->
                    "\u5148\u8fde\u63a5\u624b\u73af\uff0c\u518d\u56de\u6765\u62c9\u53d6\u8bbe\u5907\u65e5\u5fd7\u3002";
            case "OPEN_CONFIG_REQUIRED" ->
                    "\u8bf7\u6253\u5f00\u7c73\u7cfb\u7a7f\u6234\u6865\u63a5\u00b7\u98de\u8dc3\u7248\u9996\u9875\u5b8c\u6210\u914d\u7f6e\u540e\u518d\u8bd5\u3002";
            default ->
                    "\u56de\u9996\u9875\u67e5\u770b\u624b\u73af\u72b6\u6001\uff0c\u518d\u91cd\u65b0\u53d1\u8d77\u8fde\u63a5\u3002";
        };
        activity.status.setText(message);
        activity.refreshDevice();
    }

    private void shareLast() {
        var activity = owner;
        // Shares only when a previous bundle is known and still exists as a file; otherwise the
        // press does nothing.
        if (activity.lastBundle != null && activity.lastBundle.isFile()) activity.share(activity.lastBundle);
    }
}
