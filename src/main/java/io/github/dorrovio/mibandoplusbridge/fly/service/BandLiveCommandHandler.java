/*
 * Serves as a callback for a live band link: one instance either hands a newly available command
 * queue to a session task, or routes each protobuf command received from the band by its type and
 * subtype. For received commands, some state on BandLiveService is updated directly on the calling
 * thread: the band's do-not-disturb flags, the last icon package, the cached alarm list and the
 * pending alarm query. Heavier work is wrapped in small task objects and either posted to the
 * service's main handler or run on its coordinator executor. The public fields must all be filled
 * in before accept is called. Most checks are independent ifs, so one command can reach several
 * handlers.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ralbevio.coui.host.CouiConfirmDialogAction;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefsEditorAction;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.integration.PhoneAlarmProvider;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneCallMonitor;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneDnd;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandScheduleCommand;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingActivityDeferredTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Alarm;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$AlarmDetails;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Alarms;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Notification$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$NotificationIconPackage;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$NotificationIconPackage$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$NotificationIconRequest;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$PhoneZenRule;

/**
 * The creator sets service, client, repository and session after construction; accept reads them
 * without null checks, so an unset service fails on its first use.
 */
public final class BandLiveCommandHandler implements Consumer<Object> {
    /**
     * The live service whose executors, handlers and shared state every branch uses.
     */
    public BandLiveService service;
    /**
     * Passed on to the queue task and to icon uploads; the received-command branch does not use it
     * otherwise.
     */
    public SppDiagnosticClient client;
    /**
     * Passed on to the queue task and to the real-time steps task.
     */
    public BandStateRepository repository;
    /**
     * Session value copied into each task this handler creates, so work started from one command
     * is tagged with the session it arrived in.
     */
    public long session;
    // 0: a live command queue became available; otherwise: a command received from the band
    public final byte kind;

    /**
     * The kind is fixed per instance; the other fields are set afterwards by the creator.
     */
    public BandLiveCommandHandler(byte kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Any kind other than 0 takes the default branch, so the argument is cast to a band
        // command there.
        switch (this.kind) {
            case 0: {
                // The fields are copied into locals first, so each task gets the values present
                // when accept started.
                BandLiveService bandLiveService = this.service;
                SppDiagnosticClient sppDiagnosticClient = this.client;
                BandStateRepository bandStateRepository = this.repository;
                long session = this.session;
                LiveCommandQueue liveCommandQueue = (LiveCommandQueue) obj;
                // Queue setup does not run on the calling thread; a BandLiveSessionTask of kind 1
                // carries the service, client, queue, repository and session to the coordinator
                // executor.
                BandLiveSessionTask queueAction = new BandLiveSessionTask((byte) 1);
                queueAction.first = bandLiveService;
                queueAction.diagnosticClient = sppDiagnosticClient;
                queueAction.third = liveCommandQueue;
                queueAction.fourth = bandStateRepository;
                queueAction.startedAt = session;
                bandLiveService.coordinator.execute(queueAction);
                return;
            }
            default: {
                BandLiveService bandLiveService = this.service;
                long session = this.session;
                SppDiagnosticClient sppDiagnosticClient = this.client;
                BandStateRepository bandStateRepository = this.repository;
                XiaomiProto$Command command = (XiaomiProto$Command) obj;
                // Type 8 frames are traced with only the first 16 bytes in hex; type 2 frames
                // below get up to 120.
                if (command.getType() == 8) {
                    byte[] bytes = command.toByteArray();
                    MacIds.trace(bandLiveService, "rx type=8 subtype=" + command.getSubtype() + " status=" + command.getStatus() + " bytes=" + bytes.length + " hex=" + BandLiveService.hexPrefix(16, bytes));
                }
                // The band's voice frames (AIVS) go to the voice assistant, the subtype as their sequence.
                if (command.getType() == 14) {
                    bandLiveService.voice.onAivs(command.getSubtype(), command.toByteArray());
                }
                // Type 2 handling reads the band's do-not-disturb state, mirrors the sync switch
                // into preferences, and may push the band's state to the phone. It ends by handing
                // the command to a BandLiveSleepTask.
                if (command.getType() == 2) {
                    byte[] bytes = command.toByteArray();
                    StringBuilder sb = new StringBuilder();
                    // For logging only, each phone zen rule is listed as name, manual flag and
                    // state; the list is empty when the command has no such rules.
                    if (command.hasSystem() && command.getSystem().hasPhoneZenRules()) {
                        List<XiaomiProto$PhoneZenRule> ruleList = command.getSystem().getPhoneZenRules().getRuleList();
                        sb.append(" rules=").append(ruleList.size());
                        for (XiaomiProto$PhoneZenRule rule : ruleList) {
                            sb.append(" {").append(rule.getName()).append(" manual=").append(rule.getManual()).append(" state=").append(rule.getState()).append('}');
                        }
                    }
                    MacIds.trace(bandLiveService, "rx type=2 subtype=" + command.getSubtype() + " status=" + command.getStatus() + " bytes=" + bytes.length + sb + " hex=" + BandLiveService.hexPrefix(120, bytes));
                    // A non-null manual state is the band's current do-not-disturb setting; it is
                    // remembered together with the fact that it is now known. The subtype 109
                    // check below needs both.
                    Boolean manualState = BleV1Codec.manualState(command);
                    if (manualState != null) {
                        bandLiveService.dndBandKnown = true;
                        bandLiveService.dndBandOn = manualState.booleanValue();
                    }
                    // Null unless the command carries a dndSync setting; otherwise any non-zero
                    // enabled value counts as on, so 2 reads as true.
                    Boolean bandDndSync = (command.getType() != 2 || !command.hasSystem() || !command.getSystem().hasMiscSettingSet() || !command.getSystem().getMiscSettingSet().hasDndSync()) ? null : Boolean.valueOf(command.getSystem().getMiscSettingSet().getDndSync().getEnabled() != 0);
                    if (bandDndSync != null) {
                        // The switch state is handed to dndSync, and its answer is kept for the
                        // log line and for the re-push decision below.
                        boolean answered = bandLiveService.dndSync.answered(bandDndSync.booleanValue());
                        boolean on = bandLiveService.dndSync.on;
                        // Preferences are written only when the switch differs from the stored
                        // value, or when none is stored yet, so repeated identical reports cause
                        // no disk writes.
                        if (bandLiveService.dndSyncStored == null || bandLiveService.dndSyncStored.booleanValue() != on) {
                            bandLiveService.dndSyncStored = Boolean.valueOf(on);
                            try {
                                LocalPrefs.Editor editor = LocalPrefs.open(bandLiveService, "features").edit();
                                // The key stores the inverse of the switch: true means sync is
                                // off.
                                editor.putBoolean("dndSyncOff", !on);
                                editor.commit();
                            } catch (RuntimeException ignored) {
                            }
                        }
                        // The band has answered, so the pending fallback ask is cancelled
                        // whichever way the switch went.
                        bandLiveService.main.removeCallbacks(bandLiveService.dndAskFallback);
                        MacIds.line(bandLiveService, "DND_SYNC_SWITCH bandSync=" + (bandLiveService.dndSync.on ? "on" : "off") + " mirror=" + answered);
                        // With sync off, any scheduled rule resend is cancelled. With sync on and
                        // a true answer, a dialog action of kind 27 is posted with the current
                        // queue, but only while a queue exists and no stop was requested.
                        if (!bandLiveService.dndSync.on) {
                            bandLiveService.main.removeCallbacks(bandLiveService.dndRulesAgain);
                        } else if (answered) {
                            LiveCommandQueue liveCommandQueue = bandLiveService.commands;
                            if (liveCommandQueue != null && !bandLiveService.stopRequested) {
                                CouiConfirmDialogAction dialogAction = new CouiConfirmDialogAction((byte) 27);
                                dialogAction.target = bandLiveService;
                                dialogAction.argument = liveCommandQueue;
                                bandLiveService.main.post(dialogAction);
                            }
                        }
                    }
                    // For subtype 109, the band's state is adopted by the phone at most once. This
                    // needs sync on, the phone not set to push its own state, and a known band
                    // state. The compareAndSet on dndAdopted lets only the first mismatch through.
                    if (command.getSubtype() == 109 && bandLiveService.dndSync.on && !bandLiveService.dndPushPhone && bandLiveService.dndBandKnown) {
                        boolean blocksNotifications = PhoneDnd.blocksNotifications(PhoneDnd.currentFilter(bandLiveService));
                        // A mismatch means the band's on flag differs from whether the phone's
                        // current filter blocks notifications, for example band on and phone not
                        // blocking.
                        if (bandLiveService.dndBandOn != blocksNotifications && bandLiveService.dndAdopted.compareAndSet(false, true)) {
                            BandLiveRunnable flagAction = new BandLiveRunnable((byte) 2);
                            flagAction.owner = bandLiveService;
                            flagAction.flag = bandLiveService.dndBandOn;
                            bandLiveService.main.post(flagAction);
                        }
                    }
                    if (bandLiveService.dndSync.on) {
                        // Only subtype 110 is decoded here; any other subtype gives null and skips
                        // the check.
                        Boolean bandManualState = command.getSubtype() != 110 ? null : BleV1Codec.manualState(command);
                        if (bandManualState != null) {
                            int currentFilter = PhoneDnd.currentFilter(bandLiveService);
                            long lastDndSentNanos = bandLiveService.lastDndSentNanos;
                            long nanoTime = System.nanoTime();
                            // The band's change is applied to the phone only when the phone's
                            // filter is non-zero, the states differ, and at least 3,000,000,000 ns
                            // (3 s) have passed since the phone last sent its own state, or it
                            // never did. If the last send was 1.2 s ago, the band's report is
                            // ignored so it cannot undo the phone's own change.
                            if (currentFilter != 0 && bandManualState.booleanValue() != PhoneDnd.blocksNotifications(currentFilter) && (lastDndSentNanos == 0 || nanoTime - lastDndSentNanos >= 3000000000L)) {
                                // A BandLiveRunnable of kind 2 runs on the main handler with the
                                // band's new state as its flag.
                                BandLiveRunnable flagAction = new BandLiveRunnable((byte) 2);
                                flagAction.owner = bandLiveService;
                                flagAction.flag = bandManualState.booleanValue();
                                bandLiveService.main.post(flagAction);
                            }
                        }
                    }
                    // Every type 2 command, whatever its subtype, also goes to a BandLiveSleepTask
                    // of kind 0 on the coordinator.
                    BandLiveSleepTask sessionCommandAction = new BandLiveSleepTask((byte) 0);
                    sessionCommandAction.service = bandLiveService;
                    sessionCommandAction.epoch = session;
                    sessionCommandAction.command = command;
                    bandLiveService.coordinator.execute(sessionCommandAction);
                } else if (command.getType() == 10 || command.getType() == 7 || command.getType() == 18 || BandLiveService.deviceLogReceiver != null) {
                    MacIds.trace(bandLiveService, "rx type=" + command.getType() + " subtype=" + command.getSubtype() + " status=" + command.getStatus());
                }
                if (command.getType() == 7) {
                    // For subtype 16 the band asks about a notification icon. The phone replies
                    // with a type 7 / subtype 15 command naming the package, but only if it can
                    // load that package's icon.
                    if (command.getSubtype() == 16 && command.hasNotification() && command.getNotification().hasNotificationIconQuery()) {
                        String packageName = command.getNotification().getNotificationIconQuery().getPackage();
                        // A blank or missing name becomes the empty string, which skips the icon
                        // lookup and ends in ICON_SKIP.
                        if (packageName != null && !packageName.isBlank()) {
                            // The band may send a truncated package name; expand it from recently seen packages
                            synchronized (bandLiveService.iconPackages) {
                                Iterator<String> it = bandLiveService.iconPackages.iterator();
                                while (it.hasNext()) {
                                    String next = it.next();
                                    // The first recent package that starts with the band's text
                                    // wins, in the set's iteration order; for example "com.exa"
                                    // becomes "com.example.app" if that was seen. With no match
                                    // the text is used as sent.
                                    if (next.startsWith(packageName)) {
                                        packageName = next;
                                        break;
                                    }
                                }
                            }
                        } else {
                            packageName = "";
                        }
                        Drawable applicationIcon = null;
                        if (!packageName.isBlank()) {
                            try {
                                // An unknown package leaves the icon null and leads to ICON_SKIP,
                                // not an error.
                                applicationIcon = bandLiveService.getPackageManager().getApplicationIcon(packageName);
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                        }
                        if (applicationIcon != null) {
                            // The package is remembered because the later subtype 15 icon request
                            // carries no name, and the upload reads this field.
                            bandLiveService.iconPackage = packageName;
                            if (packageName.isBlank()) {
                                throw new IllegalArgumentException("NOTIFICATION_IDENTITY_REQUIRED");
                            }
                            XiaomiProto$Command$Builder commandBuilder = XiaomiProto$Command.newBuilder();
                            commandBuilder.setType(7);
                            commandBuilder.setSubtype(15);
                            XiaomiProto$Notification$Builder notificationBuilder = XiaomiProto$Notification.newBuilder();
                            XiaomiProto$NotificationIconPackage$Builder iconPackageBuilder = XiaomiProto$NotificationIconPackage.newBuilder();
                            ((XiaomiProto$NotificationIconPackage) iconPackageBuilder.copyOnWriteInstance()).setPackage$1$1(packageName);
                            ((XiaomiProto$Notification) notificationBuilder.copyOnWriteInstance()).setNotificationIconReply((XiaomiProto$NotificationIconPackage) iconPackageBuilder.build());
                            commandBuilder.setNotification(notificationBuilder);
                            // The reply goes out through the service's static session sender, not
                            // through the queue held by this handler.
                            BandLiveService.sendSessionCommand((XiaomiProto$Command) commandBuilder.build());
                            MacIds.line(bandLiveService, "ICON_QUERY pkg=" + packageName);
                        } else {
                            MacIds.line(bandLiveService, "ICON_SKIP pkg=" + packageName);
                        }
                    }
                    // For subtype 15 the band states the size and pixel format it wants. Nothing
                    // happens unless the request status is 0.
                    if (command.getSubtype() == 15 && command.hasNotification() && command.getNotification().hasNotificationIconRequest()) {
                        XiaomiProto$NotificationIconRequest notificationIconRequest = command.getNotification().getNotificationIconRequest();
                        if (notificationIconRequest.getStatus() == 0) {
                            String iconPackage = bandLiveService.iconPackage;
                            int size = notificationIconRequest.getSize();
                            int pixelFormat = notificationIconRequest.getPixelFormat();
                            // The upload needs a remembered package and must win the
                            // iconUploadBusy flag. While another upload holds the flag, the
                            // request is only logged as ICON_BUSY and dropped.
                            if (iconPackage != null && !iconPackage.isBlank() && bandLiveService.iconUploadBusy.compareAndSet(false, true)) {
                                // The icon is rendered and sent on the coordinator by a deferred
                                // task of kind 1, with the service, package, size, pixel format
                                // and client.
                                OnboardingActivityDeferredTask iconAction = new OnboardingActivityDeferredTask((byte) 1);
                                iconAction.setFirst(bandLiveService);
                                iconAction.setSecond(iconPackage);
                                iconAction.setFirstInt(size);
                                iconAction.setSecondInt(pixelFormat);
                                iconAction.setThird(sppDiagnosticClient);
                                bandLiveService.coordinator.execute(iconAction);
                            } else {
                                MacIds.line(bandLiveService, "ICON_BUSY");
                            }
                        }
                    }
                    PhoneCallMonitor phoneCallMonitor = bandLiveService.calls;
                    // Every type 7 command, not just the icon subtypes, is also given to the call
                    // monitor on its own coordinator while the monitor exists and is not closed.
                    if (phoneCallMonitor != null && !phoneCallMonitor.closed && command.getType() == 7) {
                        CouiConfirmDialogAction callAction = new CouiConfirmDialogAction((byte) 20);
                        callAction.target = phoneCallMonitor;
                        callAction.argument = command;
                        phoneCallMonitor.coordinator.execute(callAction);
                    }
                }
                // Type 2 / subtype 17 goes to a BandLiveFindMediaTask of kind 0 on the main
                // handler, along with the type 2 handling above.
                if (command.getType() == 2 && command.getSubtype() == 17) {
                    BandLiveFindMediaTask commandAction = new BandLiveFindMediaTask((byte) 0);
                    commandAction.service = bandLiveService;
                    commandAction.command = command;
                    bandLiveService.main.post(commandAction);
                }
                if (command.getType() == 18) {
                    // Subtype 0 also posts a music action, kind 9, before the general type 18
                    // handling; both go through the main handler, so they run in posting order.
                    if (command.getSubtype() == 0) {
                        MacIds.line(bandLiveService, "MUSIC_REQ");
                        ServiceRunnable musicAction = new ServiceRunnable((byte) 9);
                        musicAction.service = bandLiveService;
                        bandLiveService.main.post(musicAction);
                    }
                    // Every type 18 command, subtype 0 included, goes to a BandLiveFindMediaTask
                    // of kind 1.
                    BandLiveFindMediaTask commandAction = new BandLiveFindMediaTask((byte) 1);
                    commandAction.service = bandLiveService;
                    commandAction.command = command;
                    bandLiveService.main.post(commandAction);
                }
                // Type 2 / subtype 43 triggers a service action of kind 10 on the main handler;
                // the command itself is not passed on.
                if (command.getType() == 2 && command.getSubtype() == 43) {
                    ServiceRunnable serviceAction = new ServiceRunnable((byte) 10);
                    serviceAction.service = bandLiveService;
                    bandLiveService.main.post(serviceAction);
                }
                if (command.getType() == 17 && command.getSubtype() == 16) {
                    // -1 marks a missing operation. The id is -1 when there is no operation or
                    // when the operation has no alarm.
                    int opCode = (command.hasSchedule() && command.getSchedule().hasPhoneAlarmOperation()) ? command.getSchedule().getPhoneAlarmOperation().getOpCode() : -1;
                    int id = (opCode < 0 || !command.getSchedule().getPhoneAlarmOperation().hasPhoneAlarm()) ? -1 : command.getSchedule().getPhoneAlarmOperation().getPhoneAlarm().getId();
                    MacIds.line(bandLiveService, "ALARM_FROM_BAND op=" + opCode + " id=" + id);
                    // Only op codes 1 and 2 answer a clock request; any other op code is just
                    // logged.
                    if (opCode == 1 || opCode == 2) {
                        // Answer the pending clock request once
                        Messenger replyTo = PhoneAlarmProvider.replyTo;
                        // The static reply target is cleared before sending, so each pending
                        // request gets one answer. A second band report then finds null and sends
                        // nothing.
                        PhoneAlarmProvider.replyTo = null;
                        if (replyTo != null) {
                            Message message = Message.obtain();
                            // The reply carries the op code in arg1 and the alarm id in arg2, for
                            // example op 2 with id 5.
                            message.arg1 = opCode;
                            message.arg2 = id;
                            try {
                                replyTo.send(message);
                            } catch (RemoteException e) {
                                Log.i("OplusBandBridge", "CLOCK_ALARM_REPLY_DEAD");
                            }
                        }
                    }
                }
                // Type 17 / subtype 0 with an alarm list replaces the cached alarms and completes
                // any pending alarm query with the same list.
                if (command.getType() == 17 && command.getSubtype() == 0 && command.hasSchedule() && command.getSchedule().hasAlarms()) {
                    XiaomiProto$Alarms alarms = command.getSchedule().getAlarms();
                    List<BandScheduleCommand.Alarm> alarmList;
                    if (alarms == null) {
                        alarmList = Collections.emptyList();
                    } else {
                        ArrayList<BandScheduleCommand.Alarm> parsed = new ArrayList<>(alarms.getAlarmCount());
                        for (XiaomiProto$Alarm alarm : alarms.getAlarmList()) {
                            // Alarms without details or without a time are left out, so the result
                            // can be shorter than the count used to size the list.
                            if (!alarm.hasAlarmDetails()) {
                                continue;
                            }
                            XiaomiProto$AlarmDetails alarmDetails = alarm.getAlarmDetails();
                            if (!alarmDetails.hasTime()) {
                                continue;
                            }
                            parsed.add(new BandScheduleCommand.Alarm(alarm.getId(), alarmDetails.getTime().getHour(), alarmDetails.getTime().getMinute(), alarmDetails.getEnabled(), alarmDetails.getRepeatMode(), alarmDetails.getRepeatFlags()));
                        }
                        // List.copyOf gives an unmodifiable list, so the cached list and the one
                        // given to the query cannot be changed by their readers.
                        alarmList = List.copyOf(parsed);
                    }
                    bandLiveService.alarms = alarmList;
                    // The query future is read under alarmLock, so a query being set or cleared
                    // under the same lock does not race with completing it. Completing an already
                    // completed future has no effect.
                    synchronized (bandLiveService.alarmLock) {
                        CompletableFuture alarmQuery = bandLiveService.alarmQuery;
                        if (alarmQuery != null) {
                            alarmQuery.complete(alarmList);
                        }
                    }
                }
                WeatherSync weatherSync = bandLiveService.weatherSync;
                if (!weatherSync.closed && command.getType() == 10) {
                    // A subtype 5 reply counts as the city list only while the weather sync is
                    // waiting for it.
                    boolean citiesReply = command.getSubtype() == 5 && weatherSync.awaitingCities;
                    WeatherSyncCommandAction weatherAction = new WeatherSyncCommandAction((byte) 0);
                    weatherAction.weatherSync = weatherSync;
                    weatherAction.command = command;
                    weatherAction.citiesReply = citiesReply;
                    // Type 10 commands go through the weather sync's own dispatch, and only while
                    // it is not closed.
                    weatherSync.dispatch(weatherAction);
                }
                // Subtype 30 starts a workout on the phone side: the sport value and the session
                // go to a GPS-open task on the coordinator.
                if (command.getType() == 8 && command.getSubtype() == 30 && command.hasHealth() && command.getHealth().hasWorkoutOpenWatch()) {
                    int sport = command.getHealth().getWorkoutOpenWatch().getSport();
                    BandLiveGpsOpenTask workoutOpenAction = new BandLiveGpsOpenTask();
                    workoutOpenAction.service = bandLiveService;
                    workoutOpenAction.epoch = session;
                    workoutOpenAction.sport = sport;
                    bandLiveService.coordinator.execute(workoutOpenAction);
                }
                // Subtype 26 carries the band's workout status; a preferences-editor action of
                // kind 1 handles it on the coordinator.
                if (command.getType() == 8 && command.getSubtype() == 26 && command.hasHealth() && command.getHealth().hasWorkoutStatusWatch()) {
                    LocalPrefsEditorAction workoutStatusAction = new LocalPrefsEditorAction((byte) 1);
                    workoutStatusAction.service = bandLiveService;
                    workoutStatusAction.session = session;
                    workoutStatusAction.workoutStatus = command.getHealth().getWorkoutStatusWatch();
                    bandLiveService.coordinator.execute(workoutStatusAction);
                }
                // Subtype 47 real-time stats carry steps and heart rate; both go to the steps
                // task, which also gets the repository.
                if (command.getType() == 8 && command.getSubtype() == 47 && command.hasHealth() && command.getHealth().hasRealTimeStats()) {
                    int steps = command.getHealth().getRealTimeStats().getSteps();
                    BandLiveStepsTask stepsAction = new BandLiveStepsTask();
                    stepsAction.service = bandLiveService;
                    stepsAction.epoch = session;
                    stepsAction.steps = steps;
                    stepsAction.heartRate = command.getHealth().getRealTimeStats().getHeartRate();
                    stepsAction.repository = bandStateRepository;
                    bandLiveService.coordinator.execute(stepsAction);
                }
                // Any type 8 command with a non-zero status also goes to a BandLiveSleepTask of
                // kind 1, on top of any subtype handling above.
                if (command.getType() == 8 && command.hasStatus() && command.getStatus() != 0) {
                    BandLiveSleepTask statusAction = new BandLiveSleepTask((byte) 1);
                    statusAction.service = bandLiveService;
                    statusAction.epoch = session;
                    statusAction.command = command;
                    bandLiveService.coordinator.execute(statusAction);
                }
                return;
            }
        }
    }
}
