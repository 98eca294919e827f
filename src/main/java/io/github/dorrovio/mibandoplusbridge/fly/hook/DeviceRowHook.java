/*
 * Rewrites the device list argument of a hooked host method and then projects the bridge's device
 * state back onto the host object. Before the call, it copies the list without the rows that match
 * the current snapshot. If the snapshot says "registered", it then appends a single device built
 * from that snapshot. After the call, it projects state unless the call threw. The shared
 * APPENDING flag keeps the rewrite from running again while it is already under way.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XC_MethodHook;

import java.util.ArrayList;
import java.util.List;

public final class DeviceRowHook extends XC_MethodHook {
    /**
     * Position of the list among the hooked method's arguments; calls with fewer arguments than
     * this pass through unchanged.
     */
    public int index;
    public ClassLoader loader;

    @Override
    public final void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
        Throwable th = param.throwable;
        if (th != null) {
            HookRuntime.log("OHEALTH_DEVICE_REFRESH_FAILED " + th);
        } else {
            OHealthDeviceHook.project(param.thisObject, this.loader, null, false);
        }
    }

    @Override
    public final void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
        // remember runs on every call, including the re-entrant and short calls skipped below.
        OHealthDeviceHook.remember(param.thisObject);
        // Skip re-entrant calls made while the list is being rewritten
        if (OHealthDeviceHook.APPENDING.get() || param.args.length <= this.index) {
            return;
        }
        Object obj = param.args[this.index];
        if (obj instanceof List) {
            List list = (List) obj;
            // The flag is set before any host code runs, and the finally block clears it on every
            // exit, including the return when no snapshot exists yet.
            OHealthDeviceHook.APPENDING.set(Boolean.TRUE);
            try {
                Bundle bundle = OHealthDeviceHook.snapshot;
                if (bundle == null) {
                    return;
                }
                Object deviceInfo = bundle.getBoolean("registered", false) ? OHealthDeviceHook.deviceInfo(bundle, this.loader) : null;
                // Sized for the worst case, e.g. 3 incoming rows plus a built device gives
                // capacity 4.
                ArrayList arrayList = new ArrayList(list.size() + (deviceInfo != null ? 1 : 0));
                for (Object obj3 : list) {
                    // Rows already describing the snapshot device are dropped so the appended
                    // entry does not appear twice.
                    if (!OHealthDeviceHook.matches(OHealthDeviceHook.rowInfo(this.loader, obj3), bundle)) {
                        arrayList.add(obj3);
                    }
                }
                if (deviceInfo != null) {
                    arrayList.add(deviceInfo);
                }
                // The host method receives the new list, while the caller's original list object
                // is not modified.
                param.args[this.index] = arrayList;
            } catch (Throwable th) {
                // On failure the argument keeps its original list, so the host shows its own rows
                // unchanged.
                HookRuntime.log("OHEALTH_DEVICE_ROW_UNAVAILABLE " + th.getClass().getSimpleName());
                OHealthDeviceHook.trace("OHEALTH_DEVICE_ROW_UNAVAILABLE " + th.getClass().getSimpleName());
            } finally {
                OHealthDeviceHook.APPENDING.set(Boolean.FALSE);
            }
        }
    }
}
