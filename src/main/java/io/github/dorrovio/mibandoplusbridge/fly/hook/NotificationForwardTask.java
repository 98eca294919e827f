/*
 * Forwards one host notification event, either a posting or a removal, to the bridge's content
 * provider "forward" method. Postings that are not calls pass through filters on importance, the
 * health intercept decision, the allow/block reason and the screen state, and each drop is
 * reported with its reason. HOST_NOTIFICATIONS maps a notification key to the id it was forwarded
 * with. A posting obtains or creates an id, and a removal takes its id out. Any failure is logged
 * by exception class name and is not retried.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import io.github.dorrovio.mibandoplusbridge.fly.HostIdentity;
import io.github.dorrovio.mibandoplusbridge.fly.HostNotificationIds;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;
import io.github.dorrovio.mibandoplusbridge.fly.integration.HostNotifyProvider;
import io.github.dorrovio.mibandoplusbridge.fly.notify.CallPresentation;

import java.util.concurrent.ConcurrentHashMap;

public final class NotificationForwardTask implements Runnable {
    public Object notification;
    /**
     * True when the event is a removal rather than a new or updated posting.
     */
    public boolean removed;
    public String tag;
    public String pkg;
    public String key;
    public long when;
    public String title;
    public String body;

    @Override
    public final void run() {
        Object obj = this.notification;
        boolean z = this.removed;
        String tag = this.tag;
        String str = this.pkg;
        String key = this.key;
        long when = this.when;
        String str2 = this.title;
        String body = this.body;
        try {
            boolean isIncomingCall = OHealthDeviceHook.isIncomingCall(obj);
            // Removals and incoming calls skip every filter; only new postings that are not calls
            // are screened.
            if (!z && !isIncomingCall) {
                Object[] objArr = new Object[0];
                Object invoke = XposedHelpers.invoke(obj, XposedHelpers.findMethodBestMatch(obj.getClass(), "getImportance", objArr), objArr);
                // Importance 2 or lower is dropped and 3 continues; a non-numeric result skips
                // this check.
                if ((invoke instanceof Number) && ((Number) invoke).intValue() <= 2) {
                    OHealthDeviceHook.notifyDrop("importance level=" + ((Number) invoke).intValue(), str, tag);
                    return;
                }
                // A null result means the host gave no decision, so the allow/block and screen
                // checks decide. True drops the notification. False forwards it without those
                // checks.
                Boolean healthIntercept = OHealthDeviceHook.healthIntercept(obj);
                if (healthIntercept == null) {
                    // A non-null string is itself the drop reason passed to notifyDrop.
                    String allowBlock = OHealthDeviceHook.readAllowBlock(obj);
                    if (allowBlock != null) {
                        OHealthDeviceHook.notifyDrop(allowBlock, str, tag);
                        return;
                    } else if (OHealthDeviceHook.screenOnBlocks(obj)) {
                        OHealthDeviceHook.notifyDrop("screen", str, tag);
                        return;
                    }
                } else if (healthIntercept.booleanValue()) {
                    OHealthDeviceHook.notifyDrop("intercept", str, tag);
                    return;
                }
            }
            ConcurrentHashMap hostNotifications = OHealthDeviceHook.HOST_NOTIFICATIONS;
            // A removal that is not a call takes the stored id out, so removing a key that was
            // never forwarded yields null. Postings and call events get the existing id or a new
            // one.
            Integer num = z && !isIncomingCall ? (Integer) hostNotifications.remove(key) : (Integer) hostNotifications.computeIfAbsent(key, new HostNotificationIds((byte) 7));
            if (num == null) {
                OHealthDeviceHook.notifyDrop("not-forwarded", str, tag);
                return;
            }
            // A call removal first obtained its id above, so the end of the call is still
            // forwarded under the same id before the entry is cleared.
            if (z && isIncomingCall) {
                hostNotifications.remove(key);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("removed", z);
            bundle.putBoolean("call", isIncomingCall);
            // callState is only queried for calls; other notifications send 0.
            bundle.putInt("callState", isIncomingCall ? OHealthDeviceHook.callState(obj) : 0);
            boolean z2 = false;
            // "connected" is true only when the origin is a StatusBarNotification whose
            // notification CallPresentation classifies as kind 4; any lookup failure leaves it
            // false.
            if (isIncomingCall) {
                try {
                    Object[] objArr2 = new Object[0];
                    Object invoke2 = XposedHelpers.invoke(obj, XposedHelpers.findMethodBestMatch(obj.getClass(), "getOrigin", objArr2), objArr2);
                    StatusBarNotification statusBarNotification = invoke2 instanceof StatusBarNotification ? (StatusBarNotification) invoke2 : null;
                    if ((statusBarNotification == null || CallPresentation.kind(statusBarNotification.getNotification()) != 4) ? false : true) {
                        z2 = true;
                    }
                } catch (Throwable unused) {
                    z2 = false;
                }
            }
            bundle.putBoolean("connected", z2);
            bundle.putString("pkg", str);
            bundle.putString("key", key);
            bundle.putInt("id", num.intValue());
            String text = OHealthDeviceHook.text(obj, "getAppName");
            // Prefer the installed app label when the host gives no readable app name
            if (text.isBlank() || text.equals(str)) {
                String label = HostIdentity.label(OHealthDeviceHook.hostContext, str);
                // A blank label leaves the host text in place, even when it is only the package
                // name.
                if (!label.isBlank()) {
                    text = label;
                }
            }
            bundle.putString("app", text);
            bundle.putString("title", str2);
            bundle.putString("body", body);
            bundle.putLong("when", when);
            // The provider call runs synchronously on this thread through the host context's
            // resolver.
            Bundle call = OHealthDeviceHook.hostContext.getContentResolver().call(HostNotifyProvider.URI, "forward", (String) null, bundle);
            String str4 = null;
            if (call != null) {
                str4 = call.getString("status", "");
            }
            // A result bundle without "status" logs an empty status; "NULL" appears when the
            // provider returns no bundle or an explicit null status.
            if (str4 == null) {
                str4 = "NULL";
            }
            HookRuntime.log("OHEALTH_NOTIFICATION_FORWARD removed=" + z + " call=" + isIncomingCall + " pkg=" + str + " status=" + str4);
        } catch (Throwable th) {
            HookRuntime.log("OHEALTH_NOTIFICATION_FORWARD_FAILED " + th.getClass().getSimpleName());
            OHealthDeviceHook.trace("OHEALTH_NOTIFICATION_FORWARD_FAILED " + th.getClass().getSimpleName());
        }
    }
}
