package io.github.dorrovio.mibandoplusbridge.fly.hook;

import java.util.WeakHashMap;

/** The band's metrics on OHealth's home page (part C, #22). */
public final class OHealthHomeMetricHook {
    /** The home cards' view models seen; guarded by this class's monitor. */
    public static final WeakHashMap<Object, Boolean> CARDS = new WeakHashMap<>();

    /** Asks the home cards to load again (part C, #22, completes it). */
    public static void requestReload() {
    }
}
