package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;

/**
 * The sleep-pause detector: the band's last sleep phase (-1 none yet, 1 asleep, 0 awake), read and
 * changed under its own lock. generation rises on every reset, so a stale scheduled pause is skipped.
 */
public final class SleepMusic {
    public int phase = -1;
    public boolean holdFile;
    public long baselineAtMs = Long.MAX_VALUE;
    public long pausedStart = Long.MIN_VALUE;
    public int generation;

    /** Whether music is paused when the band reports sleep (the features switch). */
    public static boolean enabled(Context context) {
        return LocalPrefs.open(context, "features").json.optBoolean("sleepPauseMusic", false);
    }

    /** Stores now as the arm time that the service reads back; false when the write fails. */
    public static boolean rememberCutoff(Context context, long now) {
        LocalPrefs.Editor editor = LocalPrefs.open(context, "features").edit();
        editor.putLong("sleepPauseArmedAt", now);
        return editor.commit();
    }

    public enum Effect { BASELINE, PAUSE, WOKE, UNCHANGED }

    /** One sleep-state transition and the detector generation it belongs to. */
    public static final class Report {
        public final Effect effect;
        public final int generation;

        public Report(Effect effect, int generation) {
            this.effect = effect;
            this.generation = generation;
        }
    }
}
