/*
 * Processes band commands that concern sleep state and health history for BandLiveService, and
 * drops them if the session epoch has changed. Kind 0 reads a sleep state and updates the
 * service's sleep fields. It then either triggers a history flush on awake readings or schedules a
 * quick recheck, and feeds sleep-pause music when that is on. Any other kind fails a busy history
 * sync when the band rejects a health download. sleepMusic moves the shared SleepMusic phase under
 * its lock and hands the resulting report to applySleep.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepMusic;
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepProtectionSchedule;

import java.util.concurrent.atomic.AtomicReference;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

final class BandLiveSleepTask implements Runnable {
    final byte kind;
    BandLiveService service;
    long epoch;
    XiaomiProto$Command command;

    BandLiveSleepTask(byte kind) { this.kind = kind; }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                BandLiveService s = service;
                long epoch = this.epoch;
                XiaomiProto$Command command = this.command;
                if (epoch != s.sessionEpoch) return;
                Boolean asleep = readSleepState(command);
                // A command without a usable sleep state leaves every field untouched, including
                // the miss counter.
                if (asleep == null) return;
                s.sleepStateMisses = 0;
                // Only a fresh positive state proof clears a stale negative capability verdict.
                if (s.sleepStateUnsupported) {
                    s.sleepStateUnsupported = false;
                    s.persistSleepStateUnsupported(false);
                }
                // changed must be computed before bandAsleep is overwritten on the next line.
                boolean changed = !asleep.equals(s.bandAsleep);
                s.bandAsleep = asleep;
                s.bandAsleepAtMs = System.currentTimeMillis();
                s.waitingForInitialSleepState = false;
                s.historyStateDeadlineAt = 0;
                if (changed && s.historySyncPending) {
                    MacIds.line(s, "HISTORY_SYNC sleep state=" + (asleep ? "SLEEPING" : "AWAKE") + " pending=" + s.historySyncPending);
                }
                if (asleep) {
                    // Falling asleep starts a fresh wake-evidence snapshot at the current time and
                    // clears when it was last checked.
                    if (changed) {
                        ((AtomicReference) s.wakeEvidence.block)
                                .set(new NightWakeEvidence$Snapshot(System.currentTimeMillis(), false));
                        s.wakeEvidenceCheckedAtMs = 0;
                    }
                    // Any asleep reading restarts the awake streak, so a later awake run counts
                    // from one.
                    s.awakeSamples = 0;
                } else {
                    s.awakeSamples++;
                    // The recheck applies only to the first awake sample while a sync is pending,
                    // when the current minute is at or past the window end counted forward from
                    // its start yet inScheduledProtectionWindow still holds. Math.min keeps any
                    // earlier scheduled check.
                    if (s.historySyncPending && s.awakeSamples < 2
                            && SleepProtectionSchedule.forwardMinutes(s.sleepProtectionWindow.startMinute, BandLiveService.minuteOfDay())
                                    >= SleepProtectionSchedule.forwardMinutes(s.sleepProtectionWindow.startMinute, s.sleepProtectionWindow.endMinute)
                            && s.inScheduledProtectionWindow()) {
                        // A single awake sample is not enough; check the sleep state again within a minute.
                        s.nextSleepStateAt = Math.min(s.nextSleepStateAt, System.nanoTime() + 60_000_000_000L);
                    }
                    // Inside the window the first awake sample is deferred (streak 1), and the
                    // second triggers the sync (streak 2). Outside the window the first one
                    // already triggers it.
                    if (!s.inScheduledProtectionWindow() || s.awakeSamples >= 2) {
                        // Two awake samples, or an awake sample outside the protection window, trigger a history sync.
                        s.syncRequested = true;
                        // Makes the next health step due at the current moment.
                        s.nextHealthAt = System.nanoTime();
                        long now = System.currentTimeMillis();
                        boolean wake = s.wakeEvidence(now);
                        int minute = BandLiveService.minuteOfDay();
                        // dailyReady needs no wake evidence, plus either a minute before the
                        // window end counted from its start or a minute in the safety tail.
                        boolean dailyReady = !wake
                                && (SleepProtectionSchedule.forwardMinutes(s.sleepProtectionWindow.startMinute, minute)
                                        < SleepProtectionSchedule.forwardMinutes(s.sleepProtectionWindow.startMinute, s.sleepProtectionWindow.endMinute)
                                || SleepProtectionSchedule.inSafetyTail(s.sleepProtectionWindow, minute));
                        s.flushPendingHistory(now, wake, dailyReady);
                    } else {
                        MacIds.line(s, "SLEEP_STATE awake streak=" + s.awakeSamples + " (deferred)");
                    }
                }
                // The subtype lets sleepMusic treat the 0x4F device state differently from the
                // 0x4E basic state.
                if (s.sleepPauseOn) sleepMusic(s, asleep, command.getSubtype());
            }
            default -> {
                BandLiveService s = service;
                long epoch = this.epoch;
                XiaomiProto$Command command = this.command;
                if (epoch != s.sessionEpoch) return;
                LiveHistorySync sync = s.historySync;
                // Only a nonzero status on type 8, subtype 3 or 4, while the sync is busy, fails
                // it.
                if (sync != null && sync.busy && command.getType() == 8
                        && command.hasStatus() && command.getStatus() != 0
                        && (command.getSubtype() == 3 || command.getSubtype() == 4)) {
                    sync.fail("HEALTH_DOWNLOAD_REJECTED");
                }
            }
        }
    }

    /** One sleep state, from a band state of that subtype, through the sleep-pause detector. */
    static void sleepMusic(BandLiveService s, boolean asleep, int subtype) {
        SleepMusic.Report report;
        long now = System.currentTimeMillis();
        // The two branches differ only at baseline: a 0x4F baseline sets nothing extra, while a
        // basic asleep baseline also sets holdFile and the baseline time.
        if (subtype == 0x4F) {
            SleepMusic music = s.sleepMusic;
            boolean deviceSleep = asleep;
            synchronized (music) {
                if (music.phase == -1) {
                    music.phase = deviceSleep ? 1 : 0;
                    report = new SleepMusic.Report(SleepMusic.Effect.BASELINE, music.generation);
                } else {
                    // Leaving sleep (phase 1 and now awake) sets holdFile and stamps baselineAtMs.
                    if (music.phase == 1 && !deviceSleep) { music.holdFile = true; music.baselineAtMs = now; }
                    // A matching phase gives UNCHANGED, going from awake to asleep gives PAUSE,
                    // and going from asleep to awake gives WOKE. For example, phase 0 with
                    // deviceSleep true gives PAUSE.
                    SleepMusic.Effect effect = music.phase == (deviceSleep ? 1 : 0)
                            ? SleepMusic.Effect.UNCHANGED
                            : deviceSleep ? SleepMusic.Effect.PAUSE : SleepMusic.Effect.WOKE;
                    music.phase = deviceSleep ? 1 : 0;
                    report = new SleepMusic.Report(effect, music.generation);
                }
            }
        } else {
            SleepMusic music = s.sleepMusic;
            boolean deviceSleep = asleep;
            synchronized (music) {
                if (music.phase == -1) {
                    music.phase = deviceSleep ? 1 : 0;
                    // An asleep baseline from the basic state also holds and marks the baseline time.
                    if (deviceSleep) { music.holdFile = true; music.baselineAtMs = now; }
                    report = new SleepMusic.Report(SleepMusic.Effect.BASELINE, music.generation);
                } else {
                    if (music.phase == 1 && !deviceSleep) { music.holdFile = true; music.baselineAtMs = now; }
                    SleepMusic.Effect effect = music.phase == (deviceSleep ? 1 : 0)
                            ? SleepMusic.Effect.UNCHANGED
                            : deviceSleep ? SleepMusic.Effect.PAUSE : SleepMusic.Effect.WOKE;
                    music.phase = deviceSleep ? 1 : 0;
                    report = new SleepMusic.Report(effect, music.generation);
                }
            }
        }
        // The cutoff is remembered on an asleep baseline or on a wake, and sleepArmedAtMs only
        // moves forward.
        if ((report.effect == SleepMusic.Effect.BASELINE && asleep || report.effect == SleepMusic.Effect.WOKE)
                && SleepMusic.rememberCutoff(s, now)) {
            s.sleepArmedAtMs = Math.max(s.sleepArmedAtMs, now);
        }
        // UNCHANGED yields a null detail, which is still passed to applySleep.
        String detail = switch (report.effect) {
            case BASELINE -> "SLEEP_MUSIC baseline asleep=" + asleep;
            case PAUSE -> "SLEEP_MUSIC pause";
            case WOKE -> "SLEEP_MUSIC awake";
            case UNCHANGED -> null;
        };
        s.applySleep(report, detail);
    }

    private static Boolean readSleepState(XiaomiProto$Command command) {
        // Only type 2 with a system payload and no nonzero status is read.
        if (command.getType() != 2 || !command.hasSystem()
                || (command.hasStatus() && command.getStatus() != 0)) return null;
        if (command.getSubtype() == 0x4E
                && command.getSystem().hasBasicDeviceState()) {
            // Subtype 0x4E carries the asleep flag directly.
            return command.getSystem().getBasicDeviceState().getIsUserAsleep();
        }
        if (command.getSubtype() == 0x4F && command.getSystem().hasDeviceState()
                && command.getSystem().getDeviceState().hasSleepState()) {
            // Sleep state 1 means asleep and 2 means awake; any other value falls through to null.
            int state = command.getSystem().getDeviceState().getSleepState();
            if (state == 1) return true;
            if (state == 2) return false;
        }
        return null;
    }
}
