package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandCatalog;
import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.notify.BandDndSync;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyCoalescer;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyCoalescer$Pending;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyFlow;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyReplay;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneCallMonitor;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneDnd;
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepMusic;
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepProtectionSchedule;
import io.github.dorrovio.mibandoplusbridge.fly.notify.WatchCallHeadset;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandScheduleCommand;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive;
import io.github.dorrovio.mibandoplusbridge.fly.voice.OpenAiVoiceClient;
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceAssistantController;
import io.github.dorrovio.mibandoplusbridge.fly.voice.WatchCommand;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$AlarmDelete;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$BasicDeviceState;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Clock;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$DataUploadAck;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Date;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Date$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$DndSync;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$DoNotDisturb;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$DoNotDisturb$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$MiscSettingGet;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Rpk$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Schedule;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Schedule$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$System;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$System$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Time;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Time$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$TimeZone;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$TimeZone$Builder;

/**
 * The band link: a foreground service that keeps the SPP link to the registered band open
 * ({@link #supervise}), answers the band's requests ({@link BandLiveCommandHandler}), runs the
 * session's timers ({@link #tick}) and holds what its tasks share. The app, the tile and the boot
 * receiver start it.
 */
public final class BandLiveService extends Service {
    /** Told when the GPS relay needs the location foreground type, or no longer does. */
    public interface ForegroundCallback {
        void onForeground(boolean active);
    }

    static final String PREFIX = "io.github.dorrovio.mibandoplusbridge.fly.";
    public static final String ACTION_SYNC = PREFIX + "action.SYNC";
    public static final String SYNC_ROUND_STARTED = PREFIX + "SYNC_ROUND_STARTED";
    public static final String SYNC_COMPLETED = PREFIX + "SYNC_COMPLETED";
    public static final String SYNC_FAILED = PREFIX + "SYNC_FAILED";
    /** The host-side service in OHealth the link binds so the host stays alive while the band is linked. */
    public static final ComponentName HEALTH_SERVICE =
            new ComponentName("com.heytap.health", "com.heytap.health.bridge.BandHostService");
    /** Notifications held while the band is away (NotifyReplay.Held), replayed at session open. */
    public static final NotifyFlow HELD_NOTIFICATIONS = new NotifyFlow(new ArrayList<NotifyReplay.Held>());
    public static final Object DEVICE_LOG_LOCK = new Object();
    public static volatile XiaomiMassReceive deviceLogReceiver;
    public static volatile BandLiveService instance;
    /** The music state the phone last reported, sent when the band asks (18/0). */
    public static volatile XiaomiProto$Command lastMusic;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "band-link";

    public final Handler main = new Handler(Looper.getMainLooper());
    public final ScheduledExecutorService coordinator = Executors.newSingleThreadScheduledExecutor(
            runnable -> new Thread(runnable, "OplusBandLive"));
    public final Object stopLock = new Object();
    public volatile boolean stopRequested;
    public boolean retryNow;
    public volatile SppDiagnosticClient client;
    public volatile LiveCommandQueue commands;
    /** The open session's start (nanoTime); work queued for another session compares and drops. */
    public volatile long sessionEpoch;
    public final BondRecovery bondRecovery = new BondRecovery();
    private final BondAndDndReceiver bondReceiver = new BondAndDndReceiver(this, (byte) 0);
    private final BondAndDndReceiver dndReceiver = new BondAndDndReceiver(this, (byte) 1);
    private Thread link;
    private ScheduledFuture<?> ticker;

    // DND mirroring
    public final BandDndSync dndSync = new BandDndSync();
    public volatile Boolean dndSyncStored;
    public final ServiceRunnable dndAskFallback = task((byte) 14);
    public final ServiceRunnable dndRulesAgain = task((byte) 12);
    public volatile boolean dndBandKnown;
    public volatile boolean dndBandOn;
    public volatile boolean dndPushPhone;
    public final AtomicBoolean dndAdopted = new AtomicBoolean();
    public volatile long lastDndSentNanos;

    // notifications, icons, calls
    public final NotifyCoalescer notifyCoalescer = new NotifyCoalescer();
    public final Object coalescerLock = new Object();
    public ScheduledFuture<?> coalescerFlush;
    public final BandLiveService$HeldExpiryScheduler heldExpiry = new BandLiveService$HeldExpiryScheduler();
    public final ArrayDeque<String> iconPackages = new ArrayDeque<>();
    public volatile String iconPackage;
    public final AtomicBoolean iconUploadBusy = new AtomicBoolean();
    public PhoneCallMonitor calls;
    /** Identities of commands sent within the last 2 s (NotifyFlow.first). */
    public final NotifyFlow recentKeys = new NotifyFlow(new HashMap<String, Long>());
    /** Pending text for the link notification, taken once when the foreground changes. */
    public final NotifyFlow noticeState = new NotifyFlow(null);

    // alarms (voice)
    public volatile List<BandScheduleCommand.Alarm> alarms = List.of();
    public final Object alarmLock = new Object();
    public CompletableFuture<List<BandScheduleCommand.Alarm>> alarmQuery;
    public final Object voiceCommandLock = new Object();
    public WatchCommand.Kind pendingDestructiveKind;
    public long pendingDestructiveUntil;
    /** The voice assistant, one per service life. */
    public VoiceAssistantController voice;

    // weather, workout, health host
    public WeatherSync weatherSync;
    public volatile WorkoutLocationRelay workoutLocationRelay;
    public volatile boolean locationForeground;
    public HealthReplay healthReplay;
    public volatile boolean healthBound;
    public volatile boolean healthLive;
    private volatile String healthHost = "";
    public final HealthHostConnection healthConnection = new HealthHostConnection();
    /** Told of each history event of the session. */
    public volatile HistoryEventConsumer historyEvents;
    public final AtomicInteger archivedFiles = new AtomicInteger();

    // sleep state, sleep pause, history rounds
    public volatile LiveHistorySync historySync;
    public int sleepStateMisses;
    public volatile boolean sleepStateUnsupported;
    public volatile Boolean bandAsleep;
    public long bandAsleepAtMs;
    public boolean waitingForInitialSleepState;
    public long historyStateDeadlineAt;
    public boolean historySyncPending;
    public boolean pendingHistoryIncludesHistory;
    public long historyCooldownUntilMs;
    public long historyDeferredSinceMs;
    public String lastHistoryDeferLine;
    public final NightWakeEvidence wakeEvidence = new NightWakeEvidence();
    public long wakeEvidenceCheckedAtMs;
    public int awakeSamples;
    public SleepProtectionSchedule.Window sleepProtectionWindow;
    public volatile boolean sleepPauseOn;
    public final SleepMusic sleepMusic = new SleepMusic();
    public long sleepArmedAtMs;
    public volatile boolean syncRequested;
    public long sessionStartAtMs;
    public long lastNightFlushAtMs;
    public long nextBatteryAt;
    public long nextWeatherAt;
    public long nextHealthAt;
    public long nextSleepStateAt;
    public long nextNightStatsAt;
    public volatile boolean realtimeStatsStopPending;
    public long quietStepsValue;
    public long quietCheckedAtMs;
    public long quietBaselineSteps;
    public long quietSampleAtMs;
    public boolean quietSignalStale;
    public boolean nightQuietResult;
    public boolean nightHadQuiet;
    public final AtomicBoolean manualSyncRequested = new AtomicBoolean();
    public long manualSyncRequestedAtMs;
    public volatile String manualSyncRequestId = "";
    public volatile String activeManualSyncRequestId = "";

    // ---- starting ----

    public static void start(Context context) {
        context.startForegroundService(new Intent(context, BandLiveService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, BandLiveService.class));
    }

    /** Starts the service unless it already runs. */
    public static void ensureProcess(Context context) {
        BandLiveService service = instance;
        if (service == null || service.stopRequested) start(context);
    }

    /** The link may run: a registered band, this app managing it, and Bluetooth granted. */
    public static boolean mayWake(Context context) {
        return new BandStateRepository(context).isRegistered()
                && new OwnershipController(context).nativeReady()
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static String requestSync(Context context) {
        return requestSync(context, "");
    }

    /**
     * Asks for a sync round now. Its SYNC_ROUND_STARTED, SYNC_COMPLETED or SYNC_FAILED broadcast
     * carries requestId as syncRequestId.
     */
    public static String requestSync(Context context, String requestId) {
        if (!new BandStateRepository(context).isRegistered()) return "DEVICE_NOT_REGISTERED";
        if (!new OwnershipController(context).nativeReady()) return "NATIVE_OWNERSHIP_REQUIRED";
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return "OPEN_CONFIG_REQUIRED";
        }
        context.startForegroundService(new Intent(context, BandLiveService.class).setAction(ACTION_SYNC)
                .putExtra("syncRequestId", requestId == null ? "" : requestId));
        return "ACCEPTED";
    }

    public static boolean gpsRelayEnabled(Context context) {
        return LocalPrefs.open(context, "features").json.optBoolean("gpsRelay", false);
    }

    /** Stores the GPS relay switch and applies it to the running link. */
    public static void setGpsRelayEnabled(Context context, boolean enabled) {
        LocalPrefs.Editor editor = LocalPrefs.open(context, "features").edit();
        editor.putBoolean("gpsRelay", enabled);
        editor.commit();
        BandLiveService service = instance;
        if (service != null) {
            BandLiveRunnable apply = new BandLiveRunnable((byte) 1);
            apply.owner = service;
            apply.flag = enabled;
            service.main.post(apply);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "手环连接", NotificationManager.IMPORTANCE_LOW));
        setLocationForeground(false);
        healthConnection.owner = this;
        calls = new PhoneCallMonitor(this);
        weatherSync = new WeatherSync(this);
        BandLiveConsumer status = new BandLiveConsumer((byte) 0);
        status.owner = this;
        healthReplay = new HealthReplay(this, status);
        WatchCommandExecutor watchCommands = new WatchCommandExecutor();
        watchCommands.owner = this;
        voice = new VoiceAssistantController(this, new NotifyFlow(this), watchCommands, consumer((byte) 1),
                consumer((byte) 2), consumer((byte) 3));
        BandLiveBufferSize heldCount = new BandLiveBufferSize();
        heldCount.source = HELD_NOTIFICATIONS;
        heldExpiry.intervalMs = 1000;
        heldExpiry.lock = HELD_NOTIFICATIONS;
        heldExpiry.onExpire = task((byte) 0);
        heldExpiry.pendingCount = heldCount;
        heldExpiry.scheduler = coordinator;
        sleepProtectionWindow = SleepProtectionSchedule.load(this);
        sleepPauseOn = SleepMusic.enabled(this);
        IntentFilter bond = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
        bond.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(bondReceiver, bond, Context.RECEIVER_EXPORTED);
        registerReceiver(dndReceiver, new IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED),
                Context.RECEIVER_EXPORTED);
        HostKeepAlive.root.execute(task((byte) 3));
        coordinator.execute(task((byte) 11));
        ticker = coordinator.scheduleWithFixedDelay(task((byte) 4), 15, 15, TimeUnit.SECONDS);
        link = new Thread(task((byte) 1), "OplusBandLink");
        link.start();
        MacIds.line(this, "SERVICE_START");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setLocationForeground(locationForeground);
        if (intent != null && ACTION_SYNC.equals(intent.getAction())) {
            manualSyncRequestId = String.valueOf(intent.getStringExtra("syncRequestId"));
            manualSyncRequestedAtMs = System.currentTimeMillis();
            manualSyncRequested.set(true);
            syncRequested = true;
            coordinator.execute(task((byte) 15));
        }
        // A start while the link waits retries at once.
        synchronized (stopLock) {
            retryNow = true;
            stopLock.notifyAll();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (stopLock) {
            stopRequested = true;
            stopLock.notifyAll();
        }
        MacIds.line(this, "SERVICE_STOP");
        unregisterReceiver(bondReceiver);
        unregisterReceiver(dndReceiver);
        if (healthBound) {
            unbindService(healthConnection);
            healthBound = false;
        }
        SppDiagnosticClient current = client;
        if (current != null) current.close();
        if (ticker != null) ticker.cancel(false);
        heldExpiry.stopped = true;
        heldExpiry.sync();
        task((byte) 16).run();
        weatherSync.close();
        calls.close();
        healthReplay.close();
        voice.close();
        coordinator.shutdown();
        try {
            if (link != null) link.join(5000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private BandLiveConsumer consumer(byte kind) {
        BandLiveConsumer consumer = new BandLiveConsumer(kind);
        consumer.owner = this;
        return consumer;
    }

    private ServiceRunnable task(byte kind) {
        ServiceRunnable task = new ServiceRunnable(kind);
        task.service = this;
        return task;
    }

    // ---- the link ----

    /**
     * Runs the band link until a stop: each pass opens a session (runLive) and holds it until the
     * link drops; then the session is marked closed and the next pass waits for retryNow (a bond
     * or adapter change, a start) or its backoff.
     */
    public void supervise() {
        int failures = 0;
        while (!stopRequested) {
            if (!mayWake(this)) {
                MacIds.line(this, "LINK_WAIT reason=not-ready");
                awaitRetry(60_000L);
                continue;
            }
            SppDiagnosticClient link = new SppDiagnosticClient(this);
            BandStateRepository repository = new BandStateRepository(this);
            long epoch = System.nanoTime();
            BandLiveCommandHandler onQueue = handler((byte) 0, link, repository, epoch);
            BandLiveCommandHandler onCommand = handler((byte) 1, link, repository, epoch);
            synchronized (stopLock) {
                if (stopRequested) return;
                client = link;
                sessionEpoch = epoch;
                retryNow = false;
            }
            dndAdopted.set(false);
            AtomicBoolean opened = new AtomicBoolean();
            String code;
            try {
                link.runLive(onQueue.andThen(queue -> {
                    opened.set(true);
                    HistoryEventConsumer events = new HistoryEventConsumer();
                    events.service = this;
                    events.epoch = epoch;
                    events.counter = archivedFiles;
                    historyEvents = events;
                    // The session's history files go from the activity channel to the replay, which
                    // confirms them on this queue and reports to this session's events.
                    healthReplay.commands = (LiveCommandQueue) queue;
                    healthReplay.events = events;
                    link.activity = healthReplay::receive;
                    markConnected();
                }), onCommand);
                code = "ENDED";
            } catch (Exception failure) {
                code = WorkoutLocationRelay.code(failure);
            }
            sessionClosed(link, epoch, code);
            failures = opened.get() ? 0 : failures + 1;
            awaitRetry(Math.min(300_000L, 5_000L << Math.min(failures, 6)));
        }
    }

    private BandLiveCommandHandler handler(byte kind, SppDiagnosticClient link, BandStateRepository repository, long epoch) {
        BandLiveCommandHandler handler = new BandLiveCommandHandler(kind);
        handler.service = this;
        handler.client = link;
        handler.repository = repository;
        handler.session = epoch;
        return handler;
    }

    private void awaitRetry(long ms) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
        synchronized (stopLock) {
            try {
                for (long left = ms; !retryNow && !stopRequested && left > 0;
                        left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())) {
                    stopLock.wait(left);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                stopRequested = true;
            }
            retryNow = false;
        }
    }

    private void markConnected() {
        LocalPrefs.Editor editor = LocalPrefs.open(this, "band-state").edit();
        editor.putBoolean("connected", true);
        editor.putLong("connectedAtMs", System.currentTimeMillis());
        if (editor.commit()) DeviceCardProvider.changed(this);
        writeLiveStatus("");
        MacIds.line(this, "LINK_OPEN");
        main.post(() -> show("手环已连接"));
    }

    private void sessionClosed(SppDiagnosticClient link, long epoch, String code) {
        link.close();
        LiveCommandQueue queue = commands;
        // A session task still queued for this link then finds another client and closes its queue.
        synchronized (stopLock) {
            if (client == link) {
                client = null;
                commands = null;
            }
        }
        if (queue != null) queue.closeWithCode("LIVE_QUEUE_CLOSED");
        MacIds.line(this, "LINK_END code=" + code);
        writeLiveStatus(code);
        voice.resetTransport();
        try {
            new BandStateRepository(this).markSessionClosed();
        } catch (RuntimeException ignored) {
        }
        WorkoutLocationRelay relay = workoutLocationRelay;
        if (relay != null) relay.onSessionClosed();
        weatherSync.awaitingCities = false;
        iconUploadBusy.set(false);
        SessionRunnable close = new SessionRunnable((byte) 0);
        close.service = this;
        close.epoch = epoch;
        try {
            coordinator.execute(close);
        } catch (RuntimeException ignored) {
        }
        if (!stopRequested) main.post(() -> show("手环未连接"));
    }

    /** Leaves the code a link attempt ended with for the device-log screen's hint; "" while a link is open. */
    private void writeLiveStatus(String code) {
        try {
            Files.writeString(new File(getNoBackupFilesDir(), "live-status.txt").toPath(), code);
        } catch (IOException ignored) {
        }
    }

    /** Sends a command on the open session's queue, if any; failures are only logged. */
    public static void sendSessionCommand(XiaomiProto$Command command) {
        BandLiveService service = instance;
        LiveCommandQueue queue = service == null ? null : service.commands;
        if (queue != null) sendQuietly(queue, command);
    }

    public static void sendQuietly(LiveCommandQueue queue, XiaomiProto$Command command) {
        queue.send(command).whenComplete((ignored, error) -> {
            if (error != null) {
                MacIds.trace(instance, "tx failed type=" + command.getType() + " subtype=" + command.getSubtype());
            }
        });
    }

    /** The hex of the first count bytes, for protocol traces. */
    public static String hexPrefix(int count, byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < Math.min(count, bytes.length); i++) hex.append(String.format("%02x", bytes[i]));
        if (bytes.length > count) hex.append("…");
        return hex.toString();
    }

    public static String bondReason(int reason) {
        return switch (reason) {
            case -1 -> "none";
            case 1 -> "auth-failed";
            case 2 -> "auth-rejected";
            case 3 -> "auth-canceled";
            case 4 -> "remote-unreachable";
            case 5 -> "discovery-in-progress";
            case 6 -> "auth-timeout";
            case 7 -> "repeated-attempts";
            case 8 -> "remote-auth-canceled";
            case 9 -> "removed";
            default -> "other";
        };
    }

    public static int minuteOfDay() {
        ZonedDateTime now = ZonedDateTime.now();
        return now.getHour() * 60 + now.getMinute();
    }

    /** A command of that type and subtype with no payload. */
    public static XiaomiProto$Command realtimeStats(int subtype) {
        return command(8, subtype, null);
    }

    static XiaomiProto$Command command(int type, int subtype, XiaomiProto$System$Builder system) {
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(type);
        command.setSubtype(subtype);
        if (system != null) command.setSystem(system);
        return (XiaomiProto$Command) command.build();
    }

    // ---- session timers ----

    /** Runs every 15 s on the coordinator (and at once for a manual sync) while a session is open. */
    public void tick() {
        LiveCommandQueue queue = commands;
        if (stopRequested || queue == null) return;
        long now = System.nanoTime();
        if (now - nextWeatherAt >= 0) {
            nextWeatherAt = now + TimeUnit.MINUTES.toNanos(30);
            WeatherSyncCommandAction push = new WeatherSyncCommandAction((byte) 1);
            push.weatherSync = weatherSync;
            weatherSync.dispatch(push);
        }
        if (now - nextBatteryAt >= 0) {
            nextBatteryAt = now + TimeUnit.MINUTES.toNanos(10);
            CommandCallback failed = new CommandCallback((byte) 0);
            failed.service = this;
            refreshState(queue).whenComplete(failed);
        }
        if (now - nextSleepStateAt >= 0) {
            nextSleepStateAt = now + TimeUnit.MINUTES.toNanos(5);
            requestSleepState(false);
        }
        if (waitingForInitialSleepState && now - historyStateDeadlineAt >= 0) {
            waitingForInitialSleepState = false;
            historyStateDeadlineAt = 0;
        }
        if ((syncRequested || now - nextHealthAt >= 0) && !waitingForInitialSleepState) {
            syncRequested = false;
            nextHealthAt = now + TimeUnit.MINUTES.toNanos(30);
            long wall = System.currentTimeMillis();
            boolean wake = wakeEvidence(wall);
            SleepProtectionSchedule.Window window = sleepProtectionWindow;
            int minute = minuteOfDay();
            // As in the sleep task: without wake evidence, inside the window or its safety tail is night.
            flushPendingHistory(wall, wake, !wake && (SleepProtectionSchedule.forwardMinutes(window.startMinute, minute)
                    < SleepProtectionSchedule.forwardMinutes(window.startMinute, window.endMinute)
                    || SleepProtectionSchedule.inSafetyTail(window, minute)));
        }
        if (realtimeStatsStopPending || now - nextNightStatsAt < 0) return;
        // Without the band's sleep state the quiet heuristic samples as often as that state is asked.
        nextNightStatsAt = now + (sleepStateUnsupported ? TimeUnit.MINUTES.toNanos(5) : TimeUnit.HOURS.toNanos(1));
        if (!sleepStateUnsupported) return;
        if (inScheduledProtectionWindow()) {
            sampleQuiet(queue, System.currentTimeMillis());
            return;
        }
        // Outside the window the next night's stretch starts afresh.
        quietCheckedAtMs = 0;
        quietStepsValue = Long.MIN_VALUE;
        nightHadQuiet = false;
    }

    /**
     * The quiet heuristic, in the protection window while the band gives no sleep state: the band's
     * steps (its live stats, asked here; BandLiveStepsTask keeps the count) with no new steps for an
     * hour count as quiet; stats asked at the last sample that never came mark the signal stale and
     * start the stretch again. Each result goes to the sleep pause as a band's state would.
     */
    private void sampleQuiet(LiveCommandQueue queue, long now) {
        boolean quiet = nightQuietResult;
        quietSignalStale = quietCheckedAtMs > 0 && quietStepsValue == Long.MIN_VALUE;
        if (quietSignalStale || quietStepsValue != quietBaselineSteps) {
            quietBaselineSteps = quietStepsValue;
            quietSampleAtMs = now;
            nightQuietResult = false;
        } else if (now - quietSampleAtMs >= TimeUnit.HOURS.toMillis(1)) {
            nightQuietResult = true;
            nightHadQuiet = true;
        }
        quietCheckedAtMs = now;
        quietStepsValue = Long.MIN_VALUE;
        if (nightQuietResult != quiet) MacIds.line(this, "SLEEP_QUIET quiet=" + nightQuietResult + " stale=" + quietSignalStale);
        if (sleepPauseOn) BandLiveSleepTask.sleepMusic(this, nightQuietResult, 0x4E);
        sendQuietly(queue, realtimeStats(45));
        realtimeStatsStopPending = true;
        long epoch = sessionEpoch;
        coordinator.schedule(() -> stopRealtimeStats(epoch), 30, TimeUnit.SECONDS);
    }

    /** Asks the band's basic state (2/78): its battery and whether its wearer sleeps. */
    private CompletableFuture<XiaomiProto$Command> refreshState(LiveCommandQueue queue) {
        CompletableFuture<XiaomiProto$Command> reply = queue.request(command(2, 78, null), 2, 78);
        reply.thenAccept(this::recordBattery);
        return reply;
    }

    private void recordBattery(XiaomiProto$Command reply) {
        if (!reply.hasSystem() || !reply.getSystem().hasBasicDeviceState()) return;
        XiaomiProto$BasicDeviceState state = reply.getSystem().getBasicDeviceState();
        if (!state.hasBatteryLevel()) return;
        LocalPrefs.Editor editor = LocalPrefs.open(this, "band-state").edit();
        editor.putInt("battery", state.getBatteryLevel());
        if (editor.commit()) DeviceCardProvider.changed(this);
    }

    /**
     * Asks the band's sleep state; the reply reaches BandLiveSleepTask through the command
     * handler, a miss counts toward unsupported. The session's first ask is made even when the
     * band is known not to answer it, for the battery.
     */
    public void requestSleepState(boolean initial) {
        LiveCommandQueue queue = commands;
        if (queue == null || stopRequested || (sleepStateUnsupported && !initial)) return;
        EpochFailureHandler missed = new EpochFailureHandler();
        missed.service = this;
        missed.epoch = sessionEpoch;
        refreshState(queue).exceptionally(missed);
    }

    public void persistSleepStateUnsupported(boolean unsupported) {
        String device = new BandStateRepository(this).deviceId();
        if (device.isBlank()) return;
        getSharedPreferences("live-service", MODE_PRIVATE).edit()
                .putBoolean("sleepStateUnsupported_" + device, unsupported).apply();
    }

    public boolean inScheduledProtectionWindow() {
        SleepProtectionSchedule.Window window = sleepProtectionWindow;
        int minute = minuteOfDay();
        return SleepProtectionSchedule.forwardMinutes(window.startMinute, minute)
                < SleepProtectionSchedule.forwardMinutes(window.startMinute, window.endMinute);
    }

    /**
     * Whether a wake was seen in the current sleep episode by now: the band reporting its wearer
     * awake after the episode began marks one.
     */
    public boolean wakeEvidence(long now) {
        AtomicReference<NightWakeEvidence$Snapshot> evidence = (AtomicReference<NightWakeEvidence$Snapshot>) wakeEvidence.block;
        NightWakeEvidence$Snapshot snapshot = evidence.get();
        if (snapshot.episodeStartedAtMs > 0 && !snapshot.wakeSeen && Boolean.FALSE.equals(bandAsleep)
                && bandAsleepAtMs >= snapshot.episodeStartedAtMs) {
            snapshot = evidence.updateAndGet(new NightWakeEvidence$SnapshotUpdater());
        }
        wakeEvidenceCheckedAtMs = now;
        return snapshot.episodeStartedAtMs > 0 && snapshot.wakeSeen;
    }

    /** A session opened after a wake in the night syncs the history at once. */
    public void maybeWakeCatchup(long now, long startedAtMs, boolean nightFlush) {
        if (nightFlush && historySyncPending) {
            MacIds.line(this, "HISTORY_SYNC wake catch-up");
            syncRequested = true;
        }
    }

    /**
     * Starts the pending history round unless the restart cooldown or a sleeping wearer inside the
     * protection window (a quiet one where the band gives no sleep state) holds it back; a held-back
     * round logs why once. dailyReady: no wake evidence and still night (window or safety tail).
     */
    public void flushPendingHistory(long now, boolean wake, boolean dailyReady) {
        LiveHistorySync sync = historySync;
        if (sync == null || commands == null) return;
        String defer = null;
        if (historyCooldownUntilMs > now) defer = "cooldown";
        else if (!wake && (sleepStateUnsupported ? nightQuietResult : Boolean.TRUE.equals(bandAsleep))
                && inScheduledProtectionWindow()) defer = "asleep";
        if (defer != null) {
            if (historyDeferredSinceMs == 0) historyDeferredSinceMs = now;
            String line = "HISTORY_SYNC deferred reason=" + defer;
            if (!line.equals(lastHistoryDeferLine)) MacIds.line(this, line);
            lastHistoryDeferLine = line;
            if (manualSyncRequested.getAndSet(false)) roundBroadcast(SYNC_FAILED, manualSyncRequestId, "HISTORY_SYNC_QUEUED");
            return;
        }
        historyDeferredSinceMs = 0;
        lastHistoryDeferLine = null;
        if (sync.busy) {
            if (manualSyncRequested.getAndSet(false)) roundBroadcast(SYNC_FAILED, manualSyncRequestId, "HISTORY_SYNCING");
            return;
        }
        activeManualSyncRequestId = manualSyncRequested.getAndSet(false) ? manualSyncRequestId : "";
        if (!sync.begin()) return;
        historySyncPending = false;
        // A round at confirmed night is a night flush: a restart within the hour after it waits.
        if (dailyReady) {
            lastNightFlushAtMs = now;
            String device = new BandStateRepository(this).deviceId();
            if (!device.isBlank()) {
                getSharedPreferences("live-service", MODE_PRIVATE).edit().putLong("lastNightFlushAtMs_" + device, now).apply();
            }
        }
        MacIds.line(this, "HISTORY_SYNC start");
        roundBroadcast(SYNC_ROUND_STARTED, activeManualSyncRequestId, null);
    }

    /** The round's listed files are all fetched. */
    public void historyPositionLoaded(BandStateRepository repository, int fetched) {
        MacIds.line(this, "HISTORY_SYNC done files=" + fetched);
        healthReplay.request();
        roundBroadcast(SYNC_COMPLETED, activeManualSyncRequestId, null);
        activeManualSyncRequestId = "";
    }

    public void historyPositionFailed(String code) {
        MacIds.line(this, "HISTORY_SYNC failed=" + code);
        historySyncPending = true;
        healthCollectionStatus(code);
        roundBroadcast(SYNC_FAILED, activeManualSyncRequestId, code);
        activeManualSyncRequestId = "";
    }

    private void roundBroadcast(String action, String requestId, String error) {
        Intent intent = new Intent(action).setPackage(getPackageName()).putExtra("syncRequestId", requestId);
        if (error != null) intent.putExtra("syncError", error);
        sendBroadcast(intent);
    }

    public void healthCollectionStatus(String code) {
        MacIds.line(this, "HEALTH_COLLECTION " + code);
        writeStatus(code);
    }

    public void clearTransientCollectionStatus() {
        writeStatus("");
    }

    /** The link's last status code, shown by the device card. */
    public void writeStatus(String code) {
        LocalPrefs.Editor editor = LocalPrefs.open(this, "band-state").edit();
        editor.put(code, "status");
        if (editor.commit()) DeviceCardProvider.changed(this);
    }

    /** Ends the session's realtime stats (8/46) once, after the step count arrived or its wait. */
    public void stopRealtimeStats() {
        if (!realtimeStatsStopPending) return;
        realtimeStatsStopPending = false;
        LiveCommandQueue queue = commands;
        if (queue != null) sendQuietly(queue, realtimeStats(46));
    }

    public void stopRealtimeStats(long opened) {
        SessionRunnable stop = new SessionRunnable((byte) 3);
        stop.service = this;
        stop.epoch = opened;
        stop.run();
    }

    /** The phone's clock for the band (2/3). */
    public void sendClockSync() {
        LiveCommandQueue queue = commands;
        if (queue == null) return;
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        XiaomiProto$Date$Builder date = XiaomiProto$Date.newBuilder();
        XiaomiProto$Date dateValue = (XiaomiProto$Date) date.copyOnWriteInstance();
        dateValue.setYear(now.getYear());
        dateValue.setMonth(now.getMonthValue());
        dateValue.setDay(now.getDayOfMonth());
        XiaomiProto$Time$Builder time = XiaomiProto$Time.newBuilder();
        XiaomiProto$Time timeValue = (XiaomiProto$Time) time.copyOnWriteInstance();
        timeValue.setHour$1(now.getHour());
        timeValue.setMinute$1(now.getMinute());
        timeValue.setSecond(now.getSecond());
        timeValue.setMillisecond(now.getNano() / 1_000_000);
        XiaomiProto$TimeZone$Builder zone = XiaomiProto$TimeZone.newBuilder();
        XiaomiProto$TimeZone zoneValue = (XiaomiProto$TimeZone) zone.copyOnWriteInstance();
        // Offsets in quarter hours, as the band counts them.
        int offsetSeconds = now.getOffset().getTotalSeconds();
        int dstSeconds = (int) now.getZone().getRules().getDaylightSavings(now.toInstant()).getSeconds();
        zoneValue.setZoneOffset((offsetSeconds - dstSeconds) / 900);
        zoneValue.setDstOffset(dstSeconds / 900);
        zoneValue.setName$1(now.getZone().getId());
        XiaomiProto$Rpk$Builder clock = XiaomiProto$Clock.newBuilder();
        XiaomiProto$Clock clockValue = (XiaomiProto$Clock) clock.copyOnWriteInstance();
        clockValue.setDate((XiaomiProto$Date) date.build());
        clockValue.setTime((XiaomiProto$Time) time.build());
        clockValue.setTimezone((XiaomiProto$TimeZone) zone.build());
        clockValue.setIsNot24hour(!android.text.format.DateFormat.is24HourFormat(this));
        XiaomiProto$System$Builder system = XiaomiProto$System.newBuilder();
        ((XiaomiProto$System) system.copyOnWriteInstance()).setClock((XiaomiProto$Clock) clock.build());
        CommandCallback logged = new CommandCallback((byte) 2);
        logged.service = this;
        queue.send(command(2, 3, system)).whenComplete(logged);
    }

    // ---- DND ----

    /**
     * The phone's filter changed, or a session opened: ask the band's DND-sync switch once per
     * session (a quiet band counts as on after 3 s), then mirror the phone's state while sync is on.
     */
    public void syncDnd() {
        LiveCommandQueue queue = commands;
        if (queue == null || stopRequested) return;
        if (!dndSync.asked) {
            dndSync.asked = true;
            XiaomiProto$System$Builder system = XiaomiProto$System.newBuilder();
            XiaomiProto$Rpk$Builder ask = XiaomiProto$MiscSettingGet.newBuilder();
            ((XiaomiProto$MiscSettingGet) ask.copyOnWriteInstance()).setDndSync((XiaomiProto$DndSync) XiaomiProto$DndSync.newBuilder().build());
            ((XiaomiProto$System) system.copyOnWriteInstance()).setMiscSettingGet((XiaomiProto$MiscSettingGet) ask.build());
            DndSyncRejectHandler rejected = new DndSyncRejectHandler();
            rejected.subtype = 14;
            queue.send(command(2, 14, system)).exceptionally(rejected);
            main.postDelayed(dndAskFallback, 3000);
            return;
        }
        if (!dndSync.on || !dndSync.answered) return;
        // Filter changes come in bursts; the push waits for the last of them.
        main.removeCallbacks(dndRulesAgain);
        main.postDelayed(dndRulesAgain, 500);
    }

    /** Pushes the phone's DND state (when resend), or ends a push: the band's reports count again. */
    public void pushDndState(boolean resend) {
        LiveCommandQueue queue = commands;
        if (!resend) {
            dndPushPhone = false;
            return;
        }
        if (queue != null && !stopRequested && dndSync.on) mirrorDnd(queue);
    }

    /** Sends the phone's DND state to the band (2/15); the band's own reports wait for its end. */
    public void mirrorDnd(LiveCommandQueue queue) {
        int filter = PhoneDnd.currentFilter(this);
        if (filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return;
        boolean on = PhoneDnd.blocksNotifications(filter);
        XiaomiProto$DoNotDisturb$Builder dnd = XiaomiProto$DoNotDisturb.newBuilder();
        ((XiaomiProto$DoNotDisturb) dnd.copyOnWriteInstance()).setStatus(on ? 1 : 0);
        XiaomiProto$System$Builder system = XiaomiProto$System.newBuilder();
        ((XiaomiProto$System) system.copyOnWriteInstance()).setDndStatus((XiaomiProto$DoNotDisturb) dnd.build());
        dndPushPhone = true;
        lastDndSentNanos = System.nanoTime();
        MacIds.line(this, "DND_TO_BAND on=" + on);
        CommandCallback done = new CommandCallback((byte) 1);
        done.service = this;
        queue.send(command(2, 15, system)).whenComplete(done);
    }

    // ---- notifications ----

    public static boolean notificationSessionReady(Context context) {
        BandLiveService service = instance;
        return service != null && !service.stopRequested && service.commands != null;
    }

    /** The largest notification command the open link carries. */
    public static int notificationPayloadLimit() {
        BandLiveService service = instance;
        SppDiagnosticClient link = service == null ? null : service.client;
        return link == null || link.peerPayloadLimit <= 0 ? 1024 : link.peerPayloadLimit - 2;
    }

    /** Whether the band got this command within the last 2 s. */
    public static boolean duplicate(BandLiveService service, XiaomiProto$Command command) {
        return !service.recentKeys.first(NotifyFlow.identity(command), SystemClock.elapsedRealtime());
    }

    /** A notification post other than a call. */
    public static boolean ordinaryPost(XiaomiProto$Command command) {
        return command.getType() == 7 && command.hasNotification() && command.getNotification().hasNotification2()
                && command.getNotification().getNotification2().hasNotification3()
                && !BandNotificationCommand.CALL_PACKAGE.equals(
                        command.getNotification().getNotification2().getNotification3().getPackage());
    }

    public static boolean ordinaryDismiss(XiaomiProto$Command command) {
        return NotifyFlow.dismiss(command);
    }

    /** Remembers a posted package, newest first, for the band's truncated icon queries. */
    public static void noteIconPackage(XiaomiProto$Command command) {
        BandLiveService service = instance;
        if (service == null || !ordinaryPost(command)) return;
        String pkg = command.getNotification().getNotification2().getNotification3().getPackage();
        synchronized (service.iconPackages) {
            service.iconPackages.remove(pkg);
            service.iconPackages.addFirst(pkg);
            while (service.iconPackages.size() > 32) service.iconPackages.removeLast();
        }
    }

    /**
     * Steers a call's audio for watch-form bands (WatchCallHeadset): a ringing call brings the
     * watch's headset profile up, a call in progress also its audio, the call's end releases it.
     */
    public static void routeWatchCall(BandLiveService service, XiaomiProto$Command command) {
        if (!BandCatalog.watchForm(LocalPrefs.open(service, "band-state").getString("modelId", ""))) return;
        int wanted;
        if (NotifyFlow.dismiss(command) && BandNotificationCommand.CALL_PACKAGE.equals(
                command.getNotification().getNotificationDismiss().getNotificationId().getPackage())) {
            wanted = 1;
        } else if (command.hasNotification() && command.getNotification().hasNotification2() && !ordinaryPost(command)) {
            wanted = command.getNotification().getNotification2().getNotification3().getCallState() == 1 ? 2 : 3;
        } else {
            return;
        }
        synchronized (WatchCallHeadset.LOCK) {
            WatchCallHeadset.app = service.getApplicationContext();
            WatchCallHeadset.wanted = wanted;
            WatchCallHeadset.ensureProxy();
            WatchCallHeadset.applyNow();
        }
    }

    /** Takes the listener's notifications off the band: pending posts are dropped, each posted key is dismissed. */
    public static void cancelNotifications() {
        BandLiveService service = instance;
        if (service == null) return;
        ArrayList<String> keys;
        synchronized (service.notifyCoalescer) {
            service.notifyCoalescer.pending.values().removeIf(pending -> {
                if (pending.post) pending.waiters.forEach(waiter ->
                        waiter.completeExceptionally(new IllegalStateException("NOTIFICATION_CANCELLED")));
                return pending.post;
            });
            keys = new ArrayList<>(service.notifyCoalescer.posted.keySet());
        }
        for (String key : keys) {
            int cut = key.indexOf('\n');
            service.enqueueOrdinaryNotification(BandNotificationCommand.dismiss(key.substring(0, cut), key.substring(cut + 1), 0));
        }
    }

    /** Holds the command until the band's next session; it fails when its hold expires. */
    public static CompletableFuture<Void> holdNotification(BandLiveService service, XiaomiProto$Command command) {
        NotifyReplay.Held held = new NotifyReplay.Held(command, !ordinaryPost(command) && !ordinaryDismiss(command),
                SystemClock.elapsedRealtime());
        synchronized (HELD_NOTIFICATIONS) {
            ((ArrayList<NotifyReplay.Held>) HELD_NOTIFICATIONS.block).add(held);
        }
        service.heldExpiry.sync();
        synchronized (service.stopLock) {
            service.retryNow = true;
            service.stopLock.notifyAll();
        }
        return held.done;
    }

    /** Sends a host's notification now, holds it while the band is away, or fails. */
    public static CompletableFuture<Void> forwardHostNotification(Context context, XiaomiProto$Command command) {
        BandLiveService service = instance;
        LiveCommandQueue queue = service == null ? null : service.commands;
        if (queue != null && notificationSessionReady(context)) {
            routeWatchCall(service, command);
            return queue.send(command);
        }
        if (service != null && mayWake(context)) return holdNotification(service, command);
        return CompletableFuture.failedFuture(new IllegalStateException("NOTIFICATION_SESSION_UNAVAILABLE"));
    }

    /** Queues an ordinary post or dismissal under its key; a newer one replaces it. */
    public CompletableFuture<Void> enqueueOrdinaryNotification(XiaomiProto$Command command) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        boolean post = ordinaryPost(command);
        String key = NotifyFlow.packageKey(command);
        synchronized (notifyCoalescer) {
            NotifyCoalescer$Pending pending = notifyCoalescer.pending.remove(key);
            NotifyCoalescer$Pending next = new NotifyCoalescer$Pending(command, post, SystemClock.elapsedRealtime());
            if (pending != null) next.waiters.addAll(pending.waiters);
            next.waiters.add(done);
            notifyCoalescer.pending.put(key, next);
        }
        scheduleCoalescerFlush();
        return done;
    }

    /** Schedules the coalescer's drain (ServiceRunnable 5) at its next due time. */
    public void scheduleCoalescerFlush() {
        long due = Long.MAX_VALUE;
        synchronized (notifyCoalescer) {
            for (NotifyCoalescer$Pending pending : notifyCoalescer.pending.values()) {
                long at = pending.post && notifyCoalescer.lastPost != Long.MIN_VALUE
                        ? Math.max(pending.dueAtMs, notifyCoalescer.lastPost + 350) : pending.dueAtMs;
                due = Math.min(due, at);
            }
        }
        if (due == Long.MAX_VALUE) return;
        synchronized (coalescerLock) {
            if (coalescerFlush != null) return;
            long delay = Math.max(0, due - SystemClock.elapsedRealtime());
            try {
                coalescerFlush = coordinator.schedule(task((byte) 5), delay, TimeUnit.MILLISECONDS);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The band answered the icon's upload request (22/0) with its chunk size and resume position:
     * the icon goes to it in plain V2 data frames on the mass channel (2).
     */
    public void onIconUploadComplete(SppDiagnosticClient link, byte[] upload, XiaomiProto$Command response, Throwable error) {
        try {
            if (error != null || link.framing != 0) {
                MacIds.line(this, "ICON_UPLOAD " + (error == null ? "v1-unsupported" : WorkoutLocationRelay.code(error)));
                return;
            }
            XiaomiProto$DataUploadAck ack = response.getDataUpload().getDataUploadAck();
            int chunk = ack.getChunkSize() > 0 ? ack.getChunkSize() : 1024;
            for (int at = ack.getResumePosition(); at < upload.length; at += chunk) {
                link.sendFrame(BleV1Codec.dataFrame(link.nextSeq(),
                        Arrays.copyOfRange(upload, at, Math.min(upload.length, at + chunk)), 2, 1));
            }
            MacIds.line(this, "ICON_UPLOAD sent bytes=" + upload.length);
        } catch (IOException failure) {
            MacIds.line(this, "ICON_UPLOAD " + WorkoutLocationRelay.code(failure));
        } finally {
            iconUploadBusy.set(false);
        }
    }

    // ---- the foreground ----

    /** The relay's location need, applied on the main thread. */
    public void applyForeground(boolean active) {
        BandLiveConsumer apply = new BandLiveConsumer((byte) 5);
        apply.owner = this;
        main.post(() -> apply.accept(active));
    }

    /** Runs in the foreground as a connected device, and for location while the GPS relay needs it. */
    public void setLocationForeground(boolean active) {
        locationForeground = active;
        int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                | (active ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        startForeground(NOTIFICATION_ID, notice("手环连接中"), types);
        BandLiveRunnable notice = new BandLiveRunnable((byte) 0);
        notice.owner = this;
        notice.flag = active;
        main.post(notice);
    }

    /** Shows the text on the link's notification. */
    public void show(String text) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notice(text));
    }

    private Notification notice(String text) {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(io.github.dorrovio.mibandoplusbridge.fly.R.drawable.ic_qs_band)
                .setContentTitle("米系穿戴桥接")
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    // ---- the health host ----

    public void bindHealthHost() {
        task((byte) 8).run();
    }

    public void healthHostStatus(String status) {
        healthLive = "READY".equals(status);
        if (!status.equals(healthHost)) MacIds.line(this, "HEALTH_HOST " + status);
        healthHost = status;
    }

    /** Starts OHealth's host service through root, at most once per 15 s, then binds again. */
    public void reviveHealth() {
        if (stopRequested || !HostKeepAlive.claim(HostKeepAlive.healthRootAt, SystemClock.elapsedRealtime())) return;
        HostKeepAlive.root.execute(() -> {
            try {
                OwnershipController.execute("am start-foreground-service -n " + HEALTH_SERVICE.flattenToShortString(), 8, 4096);
                MacIds.line(this, "HEALTH_HOST revived");
            } catch (OwnershipController.Failure failure) {
                MacIds.line(this, "HEALTH_HOST revive failed=" + failure.code);
            }
            main.postDelayed(task((byte) 13), 2000);
        });
    }

    public String hostVersion(String packageName) {
        try {
            return packageName + "=" + getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException missing) {
            return packageName + "=absent";
        }
    }

    // ---- sleep pause ----

    /**
     * Applies a sleep-state transition to the music: asleep posts the pause (BandLiveDeferredTask 0)
     * on the main handler, which skips it once the detector was reset (its generation moved).
     */
    public void applySleep(SleepMusic.Report report, String detail) {
        if (detail != null) MacIds.line(this, detail);
        if (report.effect != SleepMusic.Effect.PAUSE) return;
        BandLiveDeferredTask pause = new BandLiveDeferredTask((byte) 0);
        pause.target = this;
        pause.number = report.generation;
        main.post(pause);
    }

    // ---- voice ----

    public void postUi(String text) {
        voiceTask((byte) 0, text).run();
    }

    public void voiceAnswer(OpenAiVoiceClient.Answer answer) {
        MacIds.line(this, "VOICE_ANSWER kind=" + answer.kind);
    }

    public void voiceFailure(String code) {
        voiceTask((byte) 1, code).run();
    }

    private BandLiveVoiceTask voiceTask(byte kind, String text) {
        BandLiveVoiceTask task = new BandLiveVoiceTask(kind);
        task.service = this;
        task.text = text;
        return task;
    }

    public void executeVoiceCommand(List commands) {
        MacIds.line(this, "VOICE_COMMANDS count=" + commands.size());
    }

    /** Sends a voice command's band command on the open session; without one it throws. */
    public static void sendWatchCommand(XiaomiProto$Command command) {
        BandLiveService service = instance;
        LiveCommandQueue queue = service == null ? null : service.commands;
        if (queue == null) throw new IllegalStateException("BAND_NOT_CONNECTED");
        sendQuietly(queue, command);
    }

    /** A clock time as the voice replies say it: 07:05. */
    public static String clockText(int hour, int minute) {
        return String.format(java.util.Locale.ROOT, "%02d:%02d", hour, minute);
    }

    /** The band's alarms (17/0), waiting up to 10 s for its list. */
    public List<BandScheduleCommand.Alarm> queryAlarms() {
        LiveCommandQueue queue = commands;
        if (queue == null) throw new IllegalStateException("BAND_NOT_CONNECTED");
        CompletableFuture<List<BandScheduleCommand.Alarm>> query = new CompletableFuture<>();
        synchronized (alarmLock) {
            alarmQuery = query;
        }
        try {
            queue.send(command(17, 0, null));
            return query.get(10, TimeUnit.SECONDS);
        } catch (Exception failure) {
            throw new IllegalStateException("ALARM_QUERY_FAILED", failure);
        } finally {
            synchronized (alarmLock) {
                if (alarmQuery == query) alarmQuery = null;
            }
        }
    }

    /** Deletes the alarms on the band (17/5), waiting for the band to take the command. */
    public void deleteAlarms(List<BandScheduleCommand.Alarm> doomed) {
        LiveCommandQueue queue = commands;
        if (queue == null) throw new IllegalStateException("BAND_NOT_CONNECTED");
        XiaomiProto$Rpk$Builder delete = XiaomiProto$AlarmDelete.newBuilder();
        for (BandScheduleCommand.Alarm alarm : doomed) {
            ((XiaomiProto$AlarmDelete) delete.copyOnWriteInstance()).addId(alarm.id);
        }
        XiaomiProto$Schedule$Builder schedule = XiaomiProto$Schedule.newBuilder();
        ((XiaomiProto$Schedule) schedule.copyOnWriteInstance()).setDeleteAlarm((XiaomiProto$AlarmDelete) delete.build());
        XiaomiProto$Command$Builder command = XiaomiProto$Command.newBuilder();
        command.setType(17);
        command.setSubtype(5);
        command.setSchedule(schedule);
        try {
            queue.send((XiaomiProto$Command) command.build()).get(10, TimeUnit.SECONDS);
        } catch (Exception failure) {
            throw new IllegalStateException("ALARM_DELETE_FAILED", failure);
        }
        MacIds.line(this, "ALARM_DELETE count=" + doomed.size());
    }
}
