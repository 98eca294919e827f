package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.util.Log;

import java.util.function.Function;

/**
 * Logs a rejected DND sync of the given subtype; the failure itself is ignored.
 */
public final class DndSyncRejectHandler implements Function {
    public int subtype;

    /**
     * Always returns null, so callers get no value back. The argument is not used.
     */
    @Override public Object apply(Object argument) {
        Log.i("OplusBandBridge", "DND_SYNC_REJECTED subtype=" + subtype);
        return null;
    }
}
