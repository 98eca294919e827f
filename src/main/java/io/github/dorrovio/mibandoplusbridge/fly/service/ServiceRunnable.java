/*
 * Groups many small BandLiveService tasks into one Runnable, and run() picks the task by classId.
 * Each instance needs service set first. Tasks hand work to each other: 2 queues 7 on the
 * coordinator, 11 posts 13 to the main handler, and 5 drains the notification coalescer, either
 * sending each due entry, holding it or failing it. State is shared through the service's fields
 * (stopRequested, commands, historySync) and through RootFreezeGuard's static fields, which are
 * guarded by its LOCK. Many tasks do nothing once stopRequested is set.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.notify.BandDndSync;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyCoalescer;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyCoalescer$Entry;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyCoalescer$Pending;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneDnd;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec;
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreenRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public final class ServiceRunnable implements Runnable {
    // Selects which task this instance runs.
    public final byte classId;
    public BandLiveService service;

    public ServiceRunnable(byte classId) {
        this.classId = classId;
    }


    @Override
    public void run() {
        // Ids 0 to 15 each have a case: 1 and 6 both supervise, and 4 and 15 both tick. Any other
        // byte reaches default.
        switch (classId) {
            case 0 -> {
                if (!service.stopRequested) {
                    // expire receives the current elapsed-realtime clock and returns how many held
                    // notifications it dropped. The log line is written only when that count is
                    // positive.
                    int expired = BandLiveService.HELD_NOTIFICATIONS.expire(SystemClock.elapsedRealtime());
                    if (expired > 0) MacIds.line(service, "NOTIFY_DROP reason=expired count=" + expired);
                }
            }
            case 1 -> service.supervise();
            case 2 -> {
                // execute throws RejectedExecutionException when the coordinator refuses work, and
                // that is swallowed, so the history batch is just skipped.
                try {
                    ServiceRunnable batch = new ServiceRunnable((byte) 7);
                    batch.service = service;
                    service.coordinator.execute(batch);
                } catch (RejectedExecutionException ignored) {
                }
            }
            case 3 -> {
                // A failure in keepAwake is ignored, so the freeze guard below still gets a chance
                // to start.
                try {
                    new OwnershipController(service).keepAwake();
                    MacIds.line(service, "KEEP_AWAKE");
                } catch (RuntimeException ignored) {
                }
                var freezeProbeContext = service.getApplicationContext();
                int uid = freezeProbeContext.getApplicationInfo().uid;
                int pid = android.os.Process.myPid();
                // Only one shell may run at a time. If the guard has started but process is still
                // null, another caller is mid-start, so this returns. If exitValue throws
                // IllegalThreadStateException, the shell is still alive, so this returns too.
                // Otherwise the guard is claimed by setting started and clearing process.
                synchronized (RootFreezeGuard.LOCK) {
                    if (RootFreezeGuard.started) {
                        if (RootFreezeGuard.process == null) return;
                        try {
                            RootFreezeGuard.process.exitValue();
                        } catch (IllegalThreadStateException alive) {
                            return;
                        }
                    }
                    RootFreezeGuard.started = true;
                    RootFreezeGuard.process = null;
                }
                // Root shell loop that thaws this app's frozen cgroups every 15 s while the app process lives.
                var script = "APP_PID=" + pid + "; APP_UID=" + uid + "; "
                        + "while kill -0 $APP_PID 2>/dev/null; do "
                        + "for f in /sys/fs/cgroup/apps/uid_$APP_UID/pid_*/cgroup.freeze; do "
                        + "[ -f \"$f\" ] || continue; "
                        + "v=; IFS= read -r v 2>/dev/null < \"$f\"; "
                        + "if [ \"$v\" = 1 ]; then p=${f%/cgroup.freeze}; "
                        + "echo 0 2>/dev/null > \"$f\" && echo thaw \"${p##*/}\"; fi; done; "
                        + "sleep 15; done";
                // The process starts outside the lock and is then published under it. The daemon
                // monitor thread, which receives the process, does not keep the JVM alive.
                try {
                    var process = new ProcessBuilder("su", "-c", script)
                            .redirectErrorStream(true).start();
                    synchronized (RootFreezeGuard.LOCK) {
                        RootFreezeGuard.process = process;
                    }
                    MacIds.line(freezeProbeContext, "FREEZE_GUARD started uid=" + uid + " pid=" + pid);
                    BridgeScreenRunnable guardTask = new BridgeScreenRunnable((byte) 1);
                    guardTask.process = process;
                    guardTask.context = freezeProbeContext;
                    var monitor = new Thread(guardTask, "band-freeze-guard");
                    monitor.setDaemon(true);
                    monitor.start();
                } catch (Exception failure) {
                    // Any start failure, such as the IOException thrown when su cannot be run,
                    // resets the claim so a later run can try again.
                    synchronized (RootFreezeGuard.LOCK) {
                        RootFreezeGuard.started = false;
                        RootFreezeGuard.process = null;
                    }
                    MacIds.line(freezeProbeContext, "FREEZE_GUARD unavailable " + failure.getClass().getSimpleName());
                }
            }
            case 4, 15 -> service.tick();
            case 5 -> {
                // Clears the recorded flush before draining. When nothing is due,
                // scheduleCoalescerFlush is called at the end.
                synchronized (service.coalescerLock) { service.coalescerFlush = null; }
                // Each pass picks at most one entry under the coalescer's monitor and sends it
                // outside that lock. The loop ends only when no entry is due.
                while (true) {
                    NotifyCoalescer coalescer = service.notifyCoalescer;
                    long now = SystemClock.elapsedRealtime();
                    NotifyCoalescer$Entry selected;
                    synchronized (coalescer) {
                        // Posted entries wait 350 ms after the previous post; the earliest due entry wins.
                        long lastPost = coalescer.lastPost;
                        long postGate = Long.MIN_VALUE;
                        // Long.MIN_VALUE means nothing has been posted yet. postGate then stays at
                        // MIN_VALUE, so now < postGate is never true and posts are not delayed.
                        if (lastPost != Long.MIN_VALUE) {
                            postGate = 350L + lastPost;
                        }
                        NotifyCoalescer$Pending pending = null;
                        String key = null;
                        for (Map.Entry candidate : (Set<Map.Entry>) ((LinkedHashMap) coalescer.pending)
                                .entrySet()) {
                            NotifyCoalescer$Pending value = (NotifyCoalescer$Pending) candidate.getValue();
                            long dueAtMs = value.dueAtMs;
                            // Skips an entry if it is not yet due, if it is a post still inside
                            // the gate, or if it is not strictly earlier than the current pick, so
                            // ties keep the first entry in insertion order. Example: lastPost=1000
                            // and now=1200 give a gate of 1350. A post due at 1100 is skipped, and
                            // a non-post due at 1150 is chosen.
                            if (dueAtMs > now || value.post && now < postGate
                                    || pending != null && dueAtMs >= pending.dueAtMs) {
                                continue;
                            }
                            key = (String) candidate.getKey();
                            pending = value;
                        }
                        if (pending == null) {
                            selected = null;
                        } else {
                            ((LinkedHashMap) coalescer.pending).remove(key);
                            if (pending.post) {
                                // Moves the gate forward, so the next post waits until now+350.
                                coalescer.lastPost = now;
                                // Remembers recently posted keys, keeping at most 128.
                                LinkedHashMap posted = (LinkedHashMap) coalescer.posted;
                                // Removing and then putting moves the key to the end of the
                                // insertion order. Eviction from the iterator's head therefore
                                // drops the oldest keys: with 129 keys, the first one goes.
                                posted.remove(key);
                                posted.put(key, Boolean.TRUE);
                                Iterator iterator = posted.keySet().iterator();
                                while (posted.size() > 128 && iterator.hasNext()) {
                                    iterator.next();
                                    iterator.remove();
                                }
                            } else {
                                ((LinkedHashMap) coalescer.posted).remove(key);
                            }
                            // The waiters are copied into a new list, so the entry does not share
                            // the pending object's list.
                            selected = new NotifyCoalescer$Entry(pending.command, new ArrayList<>(pending.waiters));
                        }
                    }
                    // With nothing due, this reschedules a flush and returns.
                    if (selected == null) { service.scheduleCoalescerFlush(); return; }
                    var liveCommands = service.commands;
                    // Sends only when a command channel exists and the notification session is
                    // ready. The log records the size against the payload limit.
                    if (liveCommands != null && BandLiveService.notificationSessionReady(service)) {
                        Log.i("OplusBandBridge", "NOTIFY_OUT type=" + selected.command.getType()
                                + " subtype=" + selected.command.getSubtype()
                                + " bytes=" + selected.command.getSerializedSize()
                                + " limit=" + BandLiveService.notificationPayloadLimit());
                        MacIds.line(service, "NOTIFY_OUT type=" + selected.command.getType() + " subtype=" + selected.command.getSubtype() + " bytes=" + selected.command.getSerializedSize());
                        BandLiveService.noteIconPackage(selected.command);
                        EntryCallback sent = new EntryCallback((byte) 0);
                        sent.entry = selected;
                        liveCommands.send(selected.command).whenComplete(sent);
                    } else if (BandLiveService.mayWake(service)) {
                        EntryCallback held = new EntryCallback((byte) 1);
                        held.entry = selected;
                        BandLiveService.holdNotification(service, selected.command)
                                .whenComplete(held);
                    } else selected.fail(new IllegalStateException("NOTIFICATION_SESSION_UNAVAILABLE"));
                }
            }
            case 6 -> service.supervise();
            case 7 -> {
                if (!service.stopRequested) {
                    var historySync = service.historySync;
                    // Passes the generation read from the same historySync instance.
                    if (historySync != null) historySync.nextBatch(historySync.generation);
                }
            }
            case 8 -> {
                // Binds only when not already bound, not stopping, and the band is registered. A
                // RuntimeException from bindService counts as not started, which sets the
                // UNAVAILABLE status and calls reviveHealth.
                if (!service.healthBound && !service.stopRequested && new BandStateRepository(service).isRegistered()) {
                    boolean started = false;
                    try {
                        started = service.bindService(new Intent().setComponent(BandLiveService.HEALTH_SERVICE), service.healthConnection, Context.BIND_AUTO_CREATE);
                    } catch (RuntimeException ignored) {
                    }
                    service.healthBound = started;
                    if (!started) { service.healthHostStatus("UNAVAILABLE"); service.reviveHealth(); }
                }
            }
            case 9 -> {
                var liveCommands = service.commands;
                if (!service.stopRequested && liveCommands != null) {
                    var command = BandLiveService.lastMusic;
                    // Without a remembered music command, this replies with one built from the
                    // current STREAM_MUSIC volume as a percent. The percent is 0 when there is no
                    // AudioManager.
                    if (command == null) {
                        var manager = service.getSystemService(AudioManager.class);
                        int percent = 0;
                        if (manager != null) {
                            int maximum = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            percent = BleV1Codec.percent(manager.getStreamVolume(AudioManager.STREAM_MUSIC), maximum);
                        }
                        command = BleV1Codec.nothing(percent);
                    }
                    var info = command.getMusic().getMusicInfo();
                    MacIds.line(service, "MUSIC_REPLY state=" + info.getState() + " volume=" + info.getVolume());
                    BandLiveService.sendQuietly(liveCommands, command);
                }
            }
            case 10 -> {
                var liveCommands = service.commands;
                if (!service.stopRequested && liveCommands != null) {
                    // The silent flag comes from whether the phone's current DND filter blocks
                    // notifications.
                    boolean silent = PhoneDnd.blocksNotifications(PhoneDnd.currentFilter(service));
                    MacIds.line(service, "SILENT_REQ on=" + silent);
                    BandLiveService.sendQuietly(liveCommands, BleV1Codec.phoneSilent(silent));
                }
            }
            case 11 -> {
                ServiceRunnable bind = new ServiceRunnable((byte) 13);
                bind.service = service;
                // The bind itself runs as task 13 on the main handler, and task 13 checks
                // stopRequested again at that point.
                service.main.post(bind);
            }
            case 12 -> service.pushDndState(true);
            case 13 -> { if (!service.stopRequested) service.bindHealthHost(); }
            case 14 -> {
                BandDndSync dndSync = service.dndSync;
                // Acts only when a DND sync was asked and not yet answered. It mirrors DND only if
                // answered(null) returns true, commands exist and no stop was requested.
                if (dndSync.asked && !dndSync.answered) {
                    MacIds.line(service, "DND_SYNC_SWITCH quiet");
                    var liveCommands = service.commands;
                    if (service.dndSync.answered(null) && liveCommands != null && !service.stopRequested) {
                        service.mirrorDnd(liveCommands);
                    }
                }
            }
            default -> {
                // Closes and clears any history sync. Nothing happens when historySync is already
                // null.
                var historySync = service.historySync;
                if (historySync != null) {
                    historySync.close();
                    service.historySync = null;
                }
            }
        }
    }
}
