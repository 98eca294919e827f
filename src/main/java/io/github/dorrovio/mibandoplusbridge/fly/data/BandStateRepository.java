package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;

/**
 * The registered band's state in store "band-state". Every saved change notifies
 * {@link DeviceCardProvider#URI}; a save that fails throws BAND_STATE_STORAGE_FAILED.
 */
public final class BandStateRepository {
    private final Context context;

    public BandStateRepository(Context context) {
        this.context = context;
    }

    private LocalPrefs prefs() {
        return LocalPrefs.open(context, "band-state");
    }

    private void save(LocalPrefs.Editor editor, boolean notify) {
        if (!editor.commit()) throw new IllegalStateException("BAND_STATE_STORAGE_FAILED");
        if (notify) DeviceCardProvider.changed(context);
    }

    public boolean isRegistered() {
        return prefs().json.optBoolean("registered", false);
    }

    /** Marks the imported band as registered; a band whose address was never imported is refused. */
    public void registerDevice() {
        LocalPrefs prefs = prefs();
        if (prefs.getString("mac", "").isBlank()) throw new IllegalStateException("BAND_NOT_IMPORTED");
        LocalPrefs.Editor editor = prefs.edit();
        editor.putBoolean("registered", true);
        save(editor, true);
    }

    /** The band is no longer linked: not connected and no battery level. */
    public void disconnected() {
        LocalPrefs.Editor editor = prefs().edit();
        editor.putBoolean("connected", false);
        editor.putInt("battery", -1);
        save(editor, true);
    }

    /**
     * Today's step count and, when above 0 (0: the band has no reading), the heart rate, as of atMs;
     * observers are told only when notify is set.
     */
    public void recordDailySteps(int steps, int heartRate, long atMs, boolean notify) {
        LocalPrefs.Editor editor = prefs().edit();
        editor.putInt("dailySteps", steps);
        editor.putLong("dailyStepsAtMs", atMs);
        if (heartRate > 0) {
            editor.putInt("heartRate", heartRate);
            editor.putLong("heartRateAtMs", atMs);
        }
        save(editor, notify);
    }

    public String deviceId() {
        return prefs().getString("deviceId", "");
    }

    public boolean matchesAddress(String address) {
        return MacIds.same(prefs().getString("mac", ""), address);
    }

    /** The live session ended; the band stays registered. */
    public void markSessionClosed() {
        LocalPrefs.Editor editor = prefs().edit();
        editor.putBoolean("connected", false);
        save(editor, true);
    }
}
