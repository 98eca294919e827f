/*
 * Dispatches Xposed method-hook callbacks on a one-byte id, with each id bound to a different host
 * method. Before or after the call, the callbacks do one of several jobs: patch device cards from
 * the band snapshot, hide the selected band's list row, or skip host calls for the band. Others
 * forward host notifications, override the heart-rate and step cursors with band values, or log
 * login and process-exit events. Shared state lives in statics of OHealthDeviceHook,
 * OHealthHomeMetricHook and DexAnchors, and this class holds only the id. An id that matches no
 * branch does nothing.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XC_MethodHook;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Method hook callbacks for the O Health host; {@code classId} selects the hooked target.
 */

public final class OHealthMusicHookCallback extends XC_MethodHook {

    /**
     * Set when the hook is installed; each callback compares it with fixed values and returns
     * after the first match, so one instance serves one target.
     */
    public final byte classId;

    public OHealthMusicHookCallback(byte id) {
        classId = id;
    }

    @Override
    public void afterHookedMethod(MethodHookParam param) {
        // A card is patched only after a call that had arguments, and only when duplicateSpaceCard
        // flags it and a live snapshot exists.
        if (classId == 1) {
            if (param.args.length == 0) return;
            Bundle b = OHealthDeviceHook.liveSnapshot();
            Object card = param.result;
            if (b != null && card != null &&
                    OHealthDeviceHook.duplicateSpaceCard(card)) OHealthDeviceHook.patchSdkDevice(card, b);
            return;
        }
        if (classId == 3) {
            Object holder = param.thisObject;
            // For the selected band's holder, the row is set GONE and its layout params are zeroed
            // as well; reflection failures are swallowed, leaving the row as it was.
            if (OHealthDeviceHook.selectedBand(holder)) {
                try {
                    Object item = XposedHelpers.callMethod(holder, "getItemView");
                    if (item instanceof View v) {
                        v.setVisibility(View.GONE);
                        ViewGroup.LayoutParams l = v.getLayoutParams();
                        if (l != null) {
                            l.height = 0;
                            l.width = 0;
                            v.setLayoutParams(l);
                        }
                    }
                } catch (Throwable ignored) {}
            }
            return;
        }
        if (classId == 7) {
            // Ids 7 and 8 forward after the host call without checking registration, with the flag
            // false and true; ids 9 and 10 do the same before the call but only for a registered
            // band.
            OHealthDeviceHook.forwardHostNotification(param.args[0], false);
            return;
        }
        if (classId == 8) {
            OHealthDeviceHook.forwardHostNotification(param.args[0], true);
            return;
        }
        if (classId == 13) {
            // Resets the attempt counter and queues a policy pass 500 ms later, tagged with a
            // newly incremented generation number.
            long delay = 500L;
            OHealthDeviceHook.policyAttempts.set(0);
            OHealthDeviceHook.enqueuePolicy(OHealthDeviceHook.policyGeneration.incrementAndGet(), delay);
            return;
        }
        if (classId == 18) {
            Object vm = param.thisObject;
            if (vm != null) {
                try {
                    // Records the view model in CARDS while holding the OHealthHomeMetricHook
                    // class lock; any failure is logged, not thrown.
                    synchronized (OHealthHomeMetricHook.class) {
                        OHealthHomeMetricHook.CARDS.put(vm, Boolean.TRUE);
                    }
                } catch (Throwable t) {
                    HookRuntime.log("OHEALTH_HOME_RELOAD_HOOK_FAIL");
                }
            }
            return;
        }
        if (classId == 19) {
            // Replaces the lastHeartRate cursor with the band reading when it is valid and newer.
            // A missing band or a rate outside 40..220 returns the host cursor rewound to position
            // -1, because this code may have moved it.
            Cursor c = (Cursor) param.result;
            BaseBundle b = DexAnchors.band();
            if (b == null) {
                HookRuntime.log("OHEALTH_LOCK_HEART no-band");
                if (c != null) c.moveToPosition(-1);
                param.setResult(c);
                return;
            }
            int hr = b.getInt("heartRate", -1);
            long at = b.getLong("heartRateAtMs", 0L);
            if (hr < 40 || hr > 220) {
                if (c != null) c.moveToPosition(-1);
                param.setResult(c);
                return;
            }
            String existing = "";
            if (c != null && c.moveToFirst()) {
                int column = c.getColumnIndex("lastHeartRate");
                if (column >= 0 && !c.isNull(column)) {
                    String observed = c.getString(column);
                    existing = observed == null ? "" : observed;
                }
            }
            // Unparseable stored JSON counts as older than the band reading.
            boolean newer = at > 0L;
            // Example: band at=2000 against stored timeStamp 1500 gives newer=true, while a stored
            // 2000 or more keeps the host row. A band time of 0 never wins.
            if (newer && !existing.isBlank()) {
                try {
                    newer = at > new JSONObject(existing).optLong("timeStamp", 0L);
                } catch (JSONException ignored) {}
            }
            if (newer) {
                // One-row cursor whose only column holds JSON such as
                // {"value":72,"timeStamp":2000}; the host cursor is closed because it is no longer
                // returned.
                MatrixCursor out = new MatrixCursor(new String[]{"lastHeartRate"}, 1);
                out.addRow(new Object[]{"{\"value\":" + hr + ",\"timeStamp\":" + at + "}"});
                if (c != null) c.close();
                c = out;
                HookRuntime.log("OHEALTH_LOCK_HEART served");
            } else {
                if (c != null) c.moveToPosition(-1);
            }
            param.setResult(c);
            return;
        }
        if (classId == 20) {
            // Step cursor: the first row's step value is read as integer, float (truncated) or
            // numeric text, and may be raised by the band count; every early exit returns the
            // original cursor rewound.
            Cursor c = (Cursor) param.result;
            BaseBundle b = DexAnchors.band();
            if (b == null || c == null) {
                if (c != null) c.moveToPosition(-1);
                param.setResult(c);
                return;
            }
            if (!c.moveToFirst()) {
                c.moveToPosition(-1);
                param.setResult(c);
                return;
            }
            int sourceColumn = c.getColumnIndex("step");
            if (sourceColumn < 0) {
                c.moveToPosition(-1);
                param.setResult(c);
                return;
            }
            long sourceSteps = 0L;
            if (!c.isNull(sourceColumn)) {
                int type = c.getType(sourceColumn);
                if (type == Cursor.FIELD_TYPE_INTEGER) {
                    sourceSteps = c.getLong(sourceColumn);
                } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                    double observed = c.getDouble(sourceColumn);
                    sourceSteps = (long) observed;
                } else if (type == Cursor.FIELD_TYPE_STRING) {
                    // Numeric text is parsed; blank or malformed text counts as zero.
                    String observed = c.getString(sourceColumn);
                    if (observed != null && !observed.isBlank()) {
                        try {
                            sourceSteps = Long.parseLong(observed.trim());
                        } catch (NumberFormatException ignored) {
                            sourceSteps = 0L;
                        }
                    }
                }
            }
            long integrationSteps = b.getLong("stepsToday", -1L);
            long steps = sourceSteps;
            // Only a band count in 1..200000 can raise the value. Example: host 3000 and band 4500
            // give 4500, while band 2500 or 250000 leave 3000 and return the original cursor.
            if (integrationSteps > 0L && integrationSteps <= 200_000L) {
                steps = Math.max(steps, integrationSteps);
            }
            // Unchanged count: hand back the original cursor, rewound.
            if (steps == sourceSteps) {
                c.moveToPosition(-1);
                param.setResult(c);
                return;
            }

            // Copies each row by column type into a MatrixCursor, writing the new count into the
            // step column of every row, not just the first; nulls stay null, and extras are copied
            // before the source is closed.
            String[] names = c.getColumnNames();
            MatrixCursor out = new MatrixCursor(names, c.getCount());
            do {
                Object[] row = new Object[names.length];
                for (int index = 0; index < names.length; index++) {
                    if (index == sourceColumn) {
                        row[index] = steps;
                    } else if (c.isNull(index)) {
                        row[index] = null;
                    } else {
                        int type = c.getType(index);
                        if (type == Cursor.FIELD_TYPE_INTEGER) row[index] = c.getLong(index);
                        else if (type == Cursor.FIELD_TYPE_FLOAT) row[index] = c.getDouble(index);
                        else if (type == Cursor.FIELD_TYPE_STRING) row[index] = c.getString(index);
                        else if (type == Cursor.FIELD_TYPE_BLOB) row[index] = c.getBlob(index);
                    }
                }
                out.addRow(row);
            } while (c.moveToNext());
            Bundle extra = c.getExtras();
            if (extra != null) out.setExtras(new Bundle(extra));
            c.close();
            param.setResult(out);
            return;
        }
        if (classId == 21) {
            // Runs after the hooked call; the handler wrapping itself is done in DexAnchors.
            DexAnchors.wrapHandler();
            return;
        }

        if (classId == 23) {
            Object holder = param.thisObject;
            // Logs screens whose class name contains login, signin or account, adding the
            // exception type when the hooked call threw.
            String n = holder.getClass().getName().toLowerCase(Locale.US);
            if (n.contains("login") || n.contains("signin") || n.contains("account")) {
                Throwable failure = param.throwable;
                DexAnchors.log("OHEALTH_LOGIN_SCREEN name=" + holder.getClass().getSimpleName()
                        + (failure == null ? "" : " failed=" + failure.getClass().getSimpleName()));
            }
            return;
        }

        if (classId == 28) {
            // Publishes false, the last volume clamped to at least 0, and empty strings and zeros
            // for the other fields.
            DexAnchors.publish(false, 0, Math.max(0, DexAnchors.lastVolume), "", "", 0, 0);
            return;
        }
    }

    @Override
    public void beforeHookedMethod(MethodHookParam param) {
        if (classId == 0) {
            // Mirrors the call to DexAnchors under the hooked method's own name before the host
            // runs it.
            DexAnchors.mirror(param.method.getName(), param.args);
            return;
        }
        if (classId == 2) {
            Object[] args = param.args;
            if (args.length != 0 && OHealthDeviceHook.duplicateSpaceCard(args[0])) {
                Bundle b = OHealthDeviceHook.liveSnapshot();
                if (b != null) OHealthDeviceHook.patchSdkDevice(args[0], b);
            }
            return;
        }
        if (classId == 4) {
            // Ids 4 and 5 skip the host method for the selected band, returning true and null
            // respectively.
            if (OHealthDeviceHook.selectedBand(param.thisObject)) param.setResult(true);
            return;
        }
        if (classId == 5) {
            if (OHealthDeviceHook.selectedBand(param.thisObject)) param.setResult(null);
            return;
        }
        if (classId == 6) {
            Object[] args = param.args;
            Object a = args.length == 0 ? null : args[0];
            // When the first argument matches the current snapshot, the host call is skipped and a
            // sync is posted to the worker instead.
            if (OHealthDeviceHook.matches(a, OHealthDeviceHook.snapshot)) {
                param.setResult(null);
                OHealthDeviceHook.worker.post(OHealthDeviceHook::sync);
            }
            return;
        }
        if (classId == 9) {
            if (OHealthDeviceHook.registeredBand()) {
                OHealthDeviceHook.forwardHostNotification(param.args[0], false);
                param.setResult(null);
            }
            return;
        }
        if (classId == 10) {
            if (OHealthDeviceHook.registeredBand()) {
                OHealthDeviceHook.forwardHostNotification(param.args[0], true);
                param.setResult(null);
            }
            return;
        }
        if (classId == 11) {
            // Skips the host method outright while a band is registered.
            if (OHealthDeviceHook.registeredBand()) param.setResult(null);
            return;
        }
        if (classId == 12) {
            // Suppresses the host toast that asks for a connected device. It matches by exact text
            // against the host string resource; if resource lookup throws, it falls back to two
            // fixed substrings. A missing resource (res 0) suppresses nothing.
            Object[] args = param.args;
            if (args.length <= 0 || !(args[0] instanceof String toast) ||
                    !OHealthDeviceHook.registeredBand() || OHealthDeviceHook.hostContext == null) return;
            Context hostContext = OHealthDeviceHook.hostContext;
            try {
                int res = hostContext.getResources()
                        .getIdentifier("settings_enable_after_connected", "string", "com.heytap.health");
                if (res != 0 && toast.equals(OHealthDeviceHook.hostContext.getString(res))) param.setResult(null);
            } catch (RuntimeException ignored) {
                if (toast.contains("\u8fde\u63a5\u8bbe\u5907\u540e\u751f\u6548") ||
                        toast.contains("after your device is reconnected")) param.setResult(null);
            }
            return;
        }
        if (classId == 14) {
            // Skips the host call when the instance's mCurrActiveMac is the snapshot's mac, as
            // judged by MacIds.same.
            Object activeMac =
                    XposedHelpers.getObjectField(param.thisObject, "mCurrActiveMac");
            BaseBundle band = OHealthDeviceHook.snapshot;
            if (band != null && MacIds.same(band.getString("mac", ""), String.valueOf(activeMac))) {
                param.setResult(null);
            }
            return;
        }
        if (classId == 15) {
            Object[] args = param.args;
            // Ids 15 and 16 return false without running the host call when the first argument is
            // the band; id 17 checks every argument and returns null on the first match.
            if (OHealthDeviceHook.bandIn(args.length == 0 ? null : args[0])) {
                param.setResult(false);
                HookRuntime.log("OHEALTH_BOND_GUARD cancelBond");
            }
            return;
        }
        if (classId == 16) {
            Object[] args = param.args;
            if (OHealthDeviceHook.bandIn(args.length == 0 ? null : args[0])) {
                param.setResult(false);
                HookRuntime.log("OHEALTH_BOND_GUARD removeBond");
            }
            return;
        }
        if (classId == 17) {
            for (Object arg : param.args) {
                if (OHealthDeviceHook.bandIn(arg)) {
                    param.setResult(null);
                    HookRuntime.log("OHEALTH_BOND_GUARD managerRemoveBond");
                    break;
                }
            }
            return;
        }
        if (classId == 22) {
            // Looks at the first Intent argument only. A target class or action containing login,
            // signin or account is logged with the simple class name and the action, flattened to
            // one line and cut to 80 characters.
            Intent intent = null;
            for (Object argument : param.args)
                if (argument instanceof Intent) {
                    intent = (Intent) argument;
                    break;
                }
            if (intent == null) return;
            String destination = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            String action = intent.getAction() == null ? "" : intent.getAction();
            String n = (destination + " " + action).toLowerCase(Locale.US);
            if (n.contains("login") || n.contains("signin") || n.contains("account")) {
                String label = destination;
                int dot = label.lastIndexOf('.');
                if (dot >= 0) label = label.substring(dot + 1);
                if (action != null) {
                    action = action.replace('\n', ' ').replace('\r', ' ');
                    if (action.length() > 80) action = action.substring(0, 80);
                }
                DexAnchors.log("OHEALTH_LOGIN_START from=" + param.thisObject.getClass().getSimpleName()
                        + " to=" + label + " action=" + action);
            }
            return;
        }
        if (classId == 24) {
            // Ids 24 and 25 record a kill or an exit, with DexAnchors.caller() appended.
            DexAnchors.log("OHEALTH_PROCESS_EXIT kind=kill" + DexAnchors.caller());
            return;
        }
        if (classId == 25) {
            DexAnchors.log("OHEALTH_PROCESS_EXIT kind=exit" + DexAnchors.caller());
            return;
        }

        if (classId == 26) {
            // Ids 26 and 27 mirror under fixed names regardless of the hooked method's own name.
            DexAnchors.mirror("sendMusicCloseInfo", param.args);
            return;
        }
        if (classId == 27) {
            DexAnchors.mirror("responseTotalInfo", param.args);
            return;
        }
        if (classId == 29) {
            // Mirrors service state for the hooked instance with the flags true and false.
            DexAnchors.mirrorServiceState(param.thisObject, true, false);
            return;
        }
    }
}
