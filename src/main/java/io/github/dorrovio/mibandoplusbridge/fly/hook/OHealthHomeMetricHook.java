package io.github.dorrovio.mibandoplusbridge.fly.hook;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/** The band's metrics on OHealth's home page. */
public final class OHealthHomeMetricHook {
    /** The home cards' view models seen; guarded by this class's monitor. */
    public static final WeakHashMap<Object, Boolean> CARDS = new WeakHashMap<>();
    /** The home card model's method that loads its data again (host method chosen in the stand-in). */
    static final String RELOAD = "reload";

    /** Runs each home card model's reload on the main looper, so the cards show the band's new data. */
    public static void requestReload() {
        List<Object> models;
        synchronized (OHealthHomeMetricHook.class) {
            models = new ArrayList<>(CARDS.keySet());
        }
        if (models.isEmpty()) return;
        HookRuntime.main().post(() -> {
            for (Object model : models) {
                try {
                    XposedHelpers.callMethod(model, RELOAD);
                } catch (Throwable t) {
                    HookRuntime.log("OHEALTH_HOME_RELOAD_FAIL " + t.getClass().getSimpleName());
                }
            }
        });
    }
}
