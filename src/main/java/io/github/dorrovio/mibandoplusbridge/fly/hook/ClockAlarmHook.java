package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XC_MethodHook;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;
import io.github.dorrovio.mibandoplusbridge.fly.integration.PhoneAlarmProvider;

/**
 * The phone's alarm on the band, in the clock (com.coloros.alarmclock): once an alarm rings, it
 * goes to PhoneAlarmProvider "ring" with a messenger of ours; the band's answer for that alarm is
 * applied to it on the main thread as the clock's snooze (op 1) or dismiss (op 2).
 */
public final class ClockAlarmHook extends XC_MethodHook {
    /** The clock's alarm alert: ring, snooze and dismiss of an alarm (host names chosen in the stand-in clock). */
    static final String ALERT = "com.coloros.alarmclock.alert.AlarmAlert";

    public static void install(ClassLoader loader) {
        XposedHelpers.hookAllMethods(XposedHelpers.findClass(loader, ALERT), "ring", new ClockAlarmHook());
    }

    @Override
    public void afterHookedMethod(MethodHookParam param) {
        Object alert = param.thisObject;
        Object alarm = param.args[0];
        int id = ((Number) XposedHelpers.getObjectField(alarm, "id")).intValue();
        Bundle extras = new Bundle();
        extras.putInt("id", id);
        extras.putLong("alertTime", ((Number) XposedHelpers.getObjectField(alarm, "alertTime")).longValue());
        extras.putString("label", (String) XposedHelpers.getObjectField(alarm, "label"));
        extras.putParcelable("replyTo", new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.arg2 == id) XposedHelpers.callMethod(alert, message.arg1 == 1 ? "snooze" : "dismiss", alarm);
            return true;
        })));
        Bundle reply = OHealthDeviceHook.hostContext.getContentResolver().call(PhoneAlarmProvider.URI, "ring", null, extras);
        HookRuntime.log("CLOCK_ALARM_RING id=" + id + " status=" + (reply == null ? "" : reply.getString("status")));
    }
}
