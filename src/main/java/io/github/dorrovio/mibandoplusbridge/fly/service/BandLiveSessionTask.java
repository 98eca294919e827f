/*
 * Runs one of two live-session jobs chosen by classId, reading the public fields that the caller
 * fills before it runs; their types differ per branch. Case 0 is a watchdog for a device log
 * download: it checks the completion future, the start time, the receive object and the
 * last-command time, and cancels through the diagnostic client with a reason code. Any other
 * classId finishes opening a live session, provided the service still owns the same client and no
 * stop was requested. It installs the command queue, resets the GPS relay, replays held
 * notifications, logs feature state, and wires a LiveHistorySync with token-guarded callbacks. It
 * then resets the night and sleep scheduling state and starts the realtime stats, DND and sleep
 * state requests.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.notify.BandDndSync;
import io.github.dorrovio.mibandoplusbridge.fly.notify.BandNotificationListener;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NativeMusic;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyFlow;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyReplay;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneCallMonitor;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneDnd;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneMusic;
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepProtectionSchedule;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Runs one of two live-session tasks selected by {@code classId}. */
public final class BandLiveSessionTask implements Runnable {
    /**
     * Fixed at construction. Zero selects the log-download watchdog, and any other value selects
     * session opening.
     */
    private final byte classId;
    /**
     * In case 0, first is the completion future, third the XiaomiMassReceive and fourth an
     * AtomicLong holding the last command time. Otherwise first is the BandLiveService, third the
     * LiveCommandQueue and fourth the BandStateRepository.
     */
    public Object first;
    public SppDiagnosticClient diagnosticClient;
    /**
     * In case 0 this is compared with System.nanoTime. In the other branch it is only passed on to
     * stopRealtimeStats.
     */
    public long startedAt;
    public Object fourth;
    public AutoCloseable third;

    public BandLiveSessionTask(byte classId) {
        this.classId = classId;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0: { // cancels a device log download that stalled, never started, or whose command got no answer
                CompletableFuture<?> done = (CompletableFuture<?>) first;
                long session = startedAt;
                SppDiagnosticClient client = diagnosticClient;
                XiaomiMassReceive receive = (XiaomiMassReceive) third;
                var lastCommand = (AtomicLong) fourth;
                // Once the download's future has completed, the watchdog does nothing.
                if (!done.isDone()) {
                    long time = System.nanoTime();
                    // Elapsed time is in milliseconds. The 10 minute limit (600000 ms) is checked
                    // first, so it cancels regardless of progress.
                    long elapsed = (time - session) / 1_000_000L;
                    if (elapsed >= 10 * 60_000L) {
                        client.cancelDeviceLogReceive(receive, "DEVICE_LOG_STREAM_STALLED");
                    } else if (receive.hasStarted()) {
                        long quietStart;
                        synchronized (receive) {
                            quietStart = receive.lastActivityNanos;
                        }
                        if (quietStart > 0L && (time - quietStart) / 1_000_000L >= 30_000L) {
                            client.cancelDeviceLogReceive(receive, "DEVICE_LOG_STREAM_STALLED");
                        }
                    } else {
                        // Before the stream starts, a recorded command time (above zero) allows 60
                        // seconds from that command. With no command recorded, the limit is 180
                        // seconds from the start; for example, 200 s elapsed with no command gives
                        // LIVE_COMMAND_TIMEOUT.
                        long command = lastCommand.get();
                        if (command > 0L) {
                            if ((time - command) / 1_000_000L >= 60_000L) {
                                client.cancelDeviceLogReceive(receive, "DEVICE_LOG_STREAM_TIMEOUT");
                            }
                        } else if (elapsed >= 180_000L) {
                            client.cancelDeviceLogReceive(receive, "LIVE_COMMAND_TIMEOUT");
                        }
                    }
                }
                return;
            }
            default: { // finishes opening a live session, or closes the queue if the session went away meanwhile
                var service = (BandLiveService) first;
                SppDiagnosticClient client = diagnosticClient;
                LiveCommandQueue cmds = (LiveCommandQueue) third;
                BandStateRepository stateStore = (BandStateRepository) fourth;
                long opened = startedAt;
                // If the service now has a different client or is stopping, this queue belongs to
                // a dead session, so it is closed and nothing else runs.
                if (service.client != client || service.stopRequested) {
                    cmds.closeWithCode("LIVE_QUEUE_CLOSED");
                    break;
                }
                // The queue must be installed before the held-notification loop below, because
                // that loop reads service.commands and fails items when it is null.
                service.commands = cmds;
                service.sendClockSync();
                ScheduledExecutorService session = service.coordinator;
                BandLiveService.ForegroundCallback foreground = service::applyForeground;
                // Each session gets a new relay bound to this queue and to the service
                // coordinator.
                service.workoutLocationRelay = new WorkoutLocationRelay(
                    service.getApplicationContext(),
                    cmds,
                    session
                );
                service.workoutLocationRelay.foregroundListener = foreground;
                WorkoutLocationRelay relay = service.workoutLocationRelay;
                boolean gpsRelayEnabled = BandLiveService.gpsRelayEnabled(service);
                // Under the relay's lock, the relay is enabled from the setting, any stream is
                // stopped, it is put in state 1, workout flags are cleared, and the foreground
                // request follows the enable flag.
                synchronized (relay) {
                    relay.enabled = gpsRelayEnabled;
                    relay.stopStreaming(null);
                    relay.state = 1;
                    relay.workoutStarted = false;
                    relay.lastReplyQuality = -1;
                    if (gpsRelayEnabled) {
                        MacIds.line(relay.context, "GPS_RELAY_ENABLED");
                    }
                    relay.requestForeground(gpsRelayEnabled, false);
                }
                long monotonic = SystemClock.elapsedRealtime();
                NotifyFlow heldNotifications = BandLiveService.HELD_NOTIFICATIONS;
                // This first expiry runs outside the lock only to count and log drops. The second
                // expiry inside the lock catches items that expired in between, before the list is
                // drained.
                int expired = heldNotifications.expire(monotonic);
                if (expired > 0) {
                    MacIds.line(service, "NOTIFY_DROP reason=expired count=" + expired);
                }
                // Take every notification held while the band was away and empty the holding list
                ArrayList<NotifyReplay.Held> held;
                synchronized (heldNotifications) {
                    heldNotifications.expire(monotonic);
                    // The list is copied and cleared under the lock, so notifications held after
                    // this point wait for a later drain.
                    ArrayList<NotifyReplay.Held> queued = (ArrayList<NotifyReplay.Held>) heldNotifications.block;
                    held = new ArrayList<>(queued);
                    queued.clear();
                }
                service.heldExpiry.sync();
                // Each held item is resolved in one of these ways. It fails if there is no queue
                // or the notification session is not ready. It succeeds without sending if it is a
                // duplicate, or if it is an ordinary post while phone DND blocks notifications.
                // Otherwise it is fitted to the payload limit and sent, and the send's outcome
                // resolves it.
                for (NotifyReplay.Held item : held) {
                    var last = item.command;
                    var liveCommands = service.commands;
                    // The queue and session readiness are re-read for every item, so a session
                    // that drops mid-loop fails the remaining items.
                    if (liveCommands == null || !BandLiveService.notificationSessionReady(service)) {
                        item.fail(new IllegalStateException("NOTIFICATION_SESSION_UNAVAILABLE"));
                        MacIds.line(service, "NOTIFY_DROP reason=service");
                    } else if (BandLiveService.duplicate(service, last)) {
                        item.succeed();
                    } else if (BandLiveService.ordinaryPost(last)
                        && PhoneDnd.blocksNotifications(PhoneDnd.currentFilter(service))) {
                        MacIds.line(service, "NOTIFY_SUPPRESSED_DND");
                        item.succeed();
                    } else {
                        try {
                            var fitted = BandNotificationCommand.fitToPayload(
                                BandLiveService.notificationPayloadLimit(),
                                last
                            );
                            // Ordinary posts and dismissals go through the service's ordinary
                            // notification path. Every other type is logged, has its icon package
                            // noted and call routing applied, and is sent straight on the queue.
                            if (BandLiveService.ordinaryPost(fitted) || BandLiveService.ordinaryDismiss(fitted)) {
                                CompletableFuture<Void> outgoing = service.enqueueOrdinaryNotification(fitted);
                                outgoing.whenComplete((ignored, result) -> {
                                    if (result == null) {
                                        item.succeed();
                                    } else {
                                        item.fail(result);
                                    }
                                });
                            } else {
                                MacIds.line(
                                    service,
                                    "NOTIFY_OUT type=" + fitted.getType()
                                    + " subtype=" + fitted.getSubtype()
                                    + " bytes=" + fitted.getSerializedSize()
                                );
                                BandLiveService.noteIconPackage(fitted);
                                BandLiveService.routeWatchCall(service, fitted);
                                CompletionStage<Void> outgoing = liveCommands.send(fitted);
                                outgoing.whenComplete((ignored, result) -> {
                                    if (result == null) {
                                        item.succeed();
                                    } else {
                                        item.fail(result);
                                    }
                                });
                            }
                        } catch (IllegalArgumentException error) {
                            MacIds.line(service, "NOTIFY_DROP reason=too-large");
                            item.fail(new IllegalStateException("NOTIFICATION_IDENTITY_TOO_LARGE"));
                        }
                    }
                }
                PhoneCallMonitor calls = service.calls;
                // The call check runs on the monitor's own executor, and only while the monitor is
                // open.
                if (!calls.closed) {
                    Executor callCoordinator = calls.coordinator;
                    callCoordinator.execute(calls::check);
                }
                var prefs = service.getSharedPreferences("notification-settings", 0);
                boolean granted = BandNotificationListener.accessGranted(service);
                var listener = BandNotificationListener.instance;
                boolean listenerConnected = listener != null && listener.listenerConnected;
                var enabled = Settings.Secure.getString(
                    service.getContentResolver(),
                    "enabled_notification_listeners"
                );
                // Detects whether a specific third-party notification listener component appears
                // in the enabled listeners setting, using a substring match.
                boolean healthService = enabled != null && enabled.contains(
                    "com.heytap.health/com.heytap.health.watch.commonnotification.HeytapNotificationListenerService"
                );
                PhoneCallMonitor callMonitor = service.calls;
                // One diagnostic line. The local listener shows as up when connected, granted when
                // access exists but it is not connected, and absent otherwise. callOwner is true
                // only when the call monitor is open, calls are enabled in its settings, and it is
                // eligible.
                MacIds.line(service, "features local=" + (listenerConnected ? "up" : granted ? "granted" : "absent")
                    + " healthListener=" + healthService
                    + " healthApproved=" + LocalPrefs.open(
                            service,
                        "notification-settings"
                    ).json.optBoolean("healthApproved", false)
                    + " healthLive=" + service.healthLive
                    + " notify=" + prefs.getBoolean("enabled", true)
                    + " packages=" + prefs.getStringSet("packages", Collections.emptySet()).size()
                    + " calls=" + prefs.getBoolean("callsEnabled", false)
                    + " callOwner=" + (callMonitor != null && !callMonitor.closed
                        && callMonitor.settings.getBoolean("callsEnabled", false) && callMonitor.eligible())
                    + " music=" + (PhoneMusic.listener != null));
                // Logs the versions of three host packages and of this app on one line.
                MacIds.line(service, "hosts " + service.hostVersion("com.coloros.alarmclock")
                    + " " + service.hostVersion("com.heytap.health")
                    + " " + service.hostVersion("com.heytap.mydevices")
                    + " " + service.hostVersion(service.getPackageName()));
                BandNotificationListener.connectionChanged();
                // Uses the same fallback pattern as elsewhere: NativeMusic runs only if PhoneMusic
                // does not handle the request.
                if (!PhoneMusic.handle(true, 0, 0)) {
                    NativeMusic.dispatch(service, 0, 0, true);
                }
                // A one-element array, so the lambdas below can change the counter. Each start
                // increments it, and the completed or failed callbacks act only when their token
                // matches the latest value. For example, after starts returning 1 and then 2, a
                // late completion with token 1 is ignored.
                final int[] sleepSafetyToken = {0};
                ScheduledExecutorService background = service.coordinator;
                LiveHistorySync.StartCommands started = () -> {
                    int generation = ++sleepSafetyToken[0];
                    service.sendClockSync();
                    return generation;
                };
                LiveHistorySync.Completed completed = (token, value) -> {
                    if (token == sleepSafetyToken[0]) {
                        service.historyPositionLoaded(stateStore, value);
                    }
                };
                LiveHistorySync.Failed failed = (token, error) -> {
                    if (token == sleepSafetyToken[0]) {
                        service.historyPositionFailed(error);
                    }
                };
                var replay = service.healthReplay;
                // The replay store has room while it holds fewer than 32768 records and 64 MiB
                BooleanSupplier storageHasRoom = () -> {
                    if (replay.closed) {
                        return false;
                    }
                    try (var cursor = replay.records.getReadableDatabase()
                            .rawQuery("SELECT COUNT(*), COALESCE(SUM(byte_size), 0) FROM records", null)) {
                        cursor.moveToFirst();
                        return cursor.getInt(0) < 32768
                            && cursor.getLong(1) < 67108864L;
                    }
                    catch (RuntimeException error) {
                        replay.status.accept("HEALTH_STORAGE_UNAVAILABLE");
                        throw error;
                    }
                };
                LiveHistorySync sync = new LiveHistorySync();
                sync.remaining = new ArrayDeque<>();
                sync.pending = new HashSet<>();
                sync.stored = new HashSet<>();
                sync.started = started;
                sync.commands = cmds;
                sync.worker = background;
                sync.completed = completed;
                sync.failed = failed;
                sync.capacity = storageHasRoom;
                sync.storageRetryDelayMs = 5000;
                service.historySync = sync;
                long now = System.nanoTime();
                service.sessionStartAtMs = System.currentTimeMillis();
                var liveDevice = stateStore.deviceId();
                // Both values come from per-device keys. With a blank device id, sleep state
                // counts as supported and the last flush time is 0.
                service.sleepStateUnsupported = !liveDevice.isBlank() && service.getSharedPreferences(
                        "live-service",
                        0
                    ).getBoolean("sleepStateUnsupported_" + liveDevice, false);
                service.sleepStateMisses = 0;
                service.lastNightFlushAtMs = liveDevice.isBlank() ? 0L : service.getSharedPreferences(
                        "live-service",
                        0
                    ).getLong("lastNightFlushAtMs_" + liveDevice, 0L);
                // Battery is due in 10 minutes and weather in 30. The health time set here is
                // replaced below once the night state is known.
                service.nextBatteryAt = now + TimeUnit.MINUTES.toNanos(10);
                service.nextWeatherAt = service.nextHealthAt = now + TimeUnit.MINUTES.toNanos(30);
                service.bandAsleep = null;
                service.bandAsleepAtMs = 0L;
                service.historyDeferredSinceMs = 0L;
                service.awakeSamples = 0;
                // These quiet-period and night tracking values are reset to their starting markers
                // for the new session.
                service.quietStepsValue = Long.MIN_VALUE;
                service.quietCheckedAtMs = 0L;
                service.quietBaselineSteps = -1L;
                service.quietSampleAtMs = 0L;
                service.quietSignalStale = false;
                service.nightQuietResult = false;
                service.nightHadQuiet = false;
                ((AtomicReference<NightWakeEvidence$Snapshot>) service.wakeEvidence.block)
                    .set(new NightWakeEvidence$Snapshot(0L, false));
                service.wakeEvidenceCheckedAtMs = 0L;
                service.lastHistoryDeferLine = null;
                // Without wake evidence, a session opened inside the sleep protection window or its safety tail counts as night
                boolean nightFlush = service.wakeEvidence(service.sessionStartAtMs);
                SleepProtectionSchedule.Window window = service.sleepProtectionWindow;
                int minute = BandLiveService.minuteOfDay();
                // Night is confirmed only without wake evidence. The current minute must lie
                // inside the protection window, judged by comparing its distance from the window
                // start with the window's own length, or inside the safety tail.
                boolean confirmedNight = !nightFlush
                    && (SleepProtectionSchedule.forwardMinutes(window.startMinute, minute)
                        < SleepProtectionSchedule.forwardMinutes(window.startMinute, window.endMinute)
                        || SleepProtectionSchedule.inSafetyTail(window, minute));
                // During a confirmed night, health polling moves out to 120 minutes; otherwise it
                // stays at 30.
                service.nextHealthAt = now + TimeUnit.MINUTES.toNanos(confirmedNight ? 120L : 30L);
                // At night, a restart within an hour of the last night flush skips the history sync until that hour is over
                boolean restartCooling = confirmedNight && service.lastNightFlushAtMs > 0L
                    && service.sessionStartAtMs >= service.lastNightFlushAtMs
                    && service.sessionStartAtMs - service.lastNightFlushAtMs
                        < 3_600_000L;
                // The cooldown is counted from session start, not from the flush. For example,
                // with a flush 40 minutes before start, history sync waits until start plus 60
                // minutes, and historySyncPending is false.
                service.historyCooldownUntilMs = restartCooling
                    ? service.sessionStartAtMs + 3_600_000L
                    : 0L;
                service.historySyncPending = !restartCooling;
                // During a confirmed night, the pending sync does not include history.
                service.pendingHistoryIncludesHistory = !confirmedNight;
                // Wait up to 20 seconds for the first sleep state unless the band is known not to report it
                if (service.sleepStateUnsupported) {
                    service.waitingForInitialSleepState = false;
                    service.historyStateDeadlineAt = 0L;
                } else {
                    service.waitingForInitialSleepState = true;
                    // The deadline is 20 seconds in nanoseconds. The first sleep state poll below
                    // follows at 300 seconds, while night stats are due at once.
                    service.historyStateDeadlineAt = now + 20_000_000_000L;
                }
                if (restartCooling) {
                    MacIds.line(service, "HISTORY_SYNC restart cooldown active");
                }
                service.nextSleepStateAt = now + 300_000_000_000L;
                service.nextNightStatsAt = now;
                service.syncRequested = false;
                // Runs after all the timing fields above are set, because it receives the session
                // start and the night flag.
                service.maybeWakeCatchup(now, service.sessionStartAtMs, nightFlush);
                service.healthReplay.request();
                BandDndSync dndSync = service.dndSync;
                // DND ask state is cleared, and any pending fallback from an earlier session is
                // removed so it cannot fire for this one.
                dndSync.asked = false;
                dndSync.answered = false;
                service.main.removeCallbacks(service.dndAskFallback);
                // Unless the night restart cooldown applies, send the realtime stats command and follow up after 30 seconds
                if (!confirmedNight || !restartCooling) {
                    cmds.send(BandLiveService.realtimeStats(45));
                    service.realtimeStatsStopPending = true;
                    service.nextNightStatsAt = now + 3_600_000_000_000L;
                    service.coordinator.schedule(() -> service.stopRealtimeStats(opened), 30L, TimeUnit.SECONDS);
                }
                // DND sync and the sleep state request come last, after the queue, relay and
                // history state are all in place.
                service.syncDnd();
                service.requestSleepState(true);
                break;
            }
        }
    }
}
