/*
 * Reads the host's notification policy and sends it as a Bundle to the provider method
 * "policySnapshot". The policy covers the main switch, the screen-on push switch, packages split
 * into open and closed, and optional default and mms lists. policyGeneration guards each run: a
 * task whose generation is stale does nothing. Retries through retryPolicy happen only while the
 * generation read at the start is still current, so a newer push replaces older attempts. Host
 * classes are found by a long or a short name, and the name found selects which method names are
 * called.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;
import io.github.dorrovio.mibandoplusbridge.fly.integration.HostNotifyProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class PolicyPushTask implements Runnable {
    /**
     * Generation value captured when the task was scheduled, compared against policyGeneration
     * when it runs.
     */
    public int generation;

    @Override
    public final void run() {
        int gen = this.generation;
        AtomicInteger atomicInteger = OHealthDeviceHook.policyGeneration;
        // For example, a task carrying generation 3 exits at once when the counter is already 4,
        // with no push and no retry.
        if (gen != atomicInteger.get()) {
            return;
        }
        // Kept so that every retry below is skipped if the counter moves while this run is in
        // progress.
        int gen2 = atomicInteger.get();
        final Context appInitiated = OHealthDeviceHook.hostContext;
        if (appInitiated == null) {
            if (gen2 != atomicInteger.get()) {
                return;
            }
            OHealthDeviceHook.retryPolicy("context");
            return;
        }
        ClassLoader loader = appInitiated.getClassLoader();
        Context context = null;
        try {
            // The application context found here only gates the push; the policy reads below use
            // hostContext's class loader.
            Object callStaticMethod = XposedHelpers.callStaticMethod(loader.loadClass("com.heytap.health.base.base.GlobalApplicationHolder"), "getAppContext", new Object[0]);
            Context context2 = callStaticMethod instanceof Context ? (Context) callStaticMethod : null;
            if ((context2 == null ? null : context2.getApplicationContext()) != null) {
                context = context2;
            }
        } catch (Throwable unused) {
            // The holder lookup failed, so try the context cached by the running record details class
            try {
                // Reached only when the holder lookup throws; a holder returning null skips this
                // and leads to the "app-context" retry.
                Object staticObjectField = XposedHelpers.getStaticObjectField("a", loader.loadClass("com.heytap.sports.record.details.running.p"));
                Context context3 = staticObjectField instanceof Context ? (Context) staticObjectField : null;
                if (context3 != null && context3.getApplicationContext() != null) {
                    context = context3;
                }
            } catch (Throwable unused2) {
            }
        }
        if (context == null) {
            if (gen2 != atomicInteger.get()) {
                return;
            }
            OHealthDeviceHook.retryPolicy("app-context");
            return;
        }
        try {
            ClassLoader classLoader = OHealthDeviceHook.hostContext.getClassLoader();
            // Finding the short name "jg0.k" switches the calls below to the short method names
            // "d" and "i".
            Class<?> roomHolderClass = OHealthDeviceHook.firstClass(classLoader, "com.heytap.health.watch.notification.impl.whitelist.NotificationRoomHolder", "jg0.k");
            if (roomHolderClass == null) {
                throw new ClassNotFoundException("NotificationRoomHolder");
            }
            boolean z2 = "jg0.k".equals(roomHolderClass.getName());
            Object staticObjectField2 = XposedHelpers.getStaticObjectField("INSTANCE", roomHolderClass);
            boolean on = OHealthDeviceHook.on(XposedHelpers.callMethod(staticObjectField2, z2 ? "d" : "getPackageSwitchStatus", "main_switch"));
            String str = z2 ? "d" : "getPackageSwitchStatus";
            Object[] objArr = {"screen_on_push"};
            // Both switches are read by name and converted by on; the first uses callMethod, the
            // second a best-match lookup with the same method name.
            boolean on2 = OHealthDeviceHook.on(XposedHelpers.invoke(staticObjectField2, XposedHelpers.findMethodBestMatch(staticObjectField2.getClass(), str, objArr), objArr));
            ArrayList arrayList = new ArrayList();
            ArrayList arrayList2 = new ArrayList();
            String str2 = z2 ? "i" : "queryAll";
            Object[] objArr2 = new Object[0];
            Object invoke = XposedHelpers.invoke(staticObjectField2, XposedHelpers.findMethodBestMatch(staticObjectField2.getClass(), str2, objArr2), objArr2);
            // A non-List result leaves both package lists empty, and entries without a non-blank
            // String package name are skipped.
            if (invoke instanceof List) {
                for (Object obj : (List) invoke) {
                    Object callMethod = XposedHelpers.callMethod(obj, "getPackageName");
                    if ((callMethod instanceof String) && !((String) callMethod).isBlank()) {
                        String str3 = (String) callMethod;
                        Object callMethod2;
                        try {
                            Object[] objArr3 = new Object[0];
                            // isOpen is tried first and getIsOpen second; if both throw, the outer
                            // catch fails the whole push and schedules a retry.
                            callMethod2 = XposedHelpers.invoke(obj, XposedHelpers.findMethodBestMatch(obj.getClass(), "isOpen", objArr3), objArr3);
                        } catch (Throwable unused2) {
                            Object[] objArr4 = new Object[0];
                            callMethod2 = XposedHelpers.invoke(obj, XposedHelpers.findMethodBestMatch(obj.getClass(), "getIsOpen", objArr4), objArr4);
                        }
                        // Only Boolean.TRUE counts as open, so false, null or other values put the
                        // package in the closed list.
                        if (Boolean.TRUE.equals(callMethod2)) {
                            arrayList.add(str3);
                        } else {
                            arrayList2.add(str3);
                        }
                    }
                }
            }
            // This holder is optional: when it is missing, or its values yield null arrays,
            // "defaults" and "mms" are left out of the bundle.
            Class<?> holderClass = OHealthDeviceHook.firstClass(classLoader, "com.heytap.health.watch.notification.impl.module.NotificationHolder", "com.heytap.health.watch.notification.impl.module.a");
            String[] strArr = null;
            String[] strArr2 = null;
            if (holderClass != null) {
                boolean endsWith = holderClass.getName().endsWith(".a");
                Object staticObjectField3 = XposedHelpers.getStaticObjectField("INSTANCE", holderClass);
                Object obj3 = null;
                try {
                    obj3 = XposedHelpers.callMethod(staticObjectField3, endsWith ? "a" : "getMConfig");
                } catch (Throwable unused3) {
                }
                Object whiteList = null;
                if (obj3 != null) {
                    try {
                        whiteList = XposedHelpers.callMethod(obj3, "getWhiteList");
                    } catch (Throwable unused4) {
                    }
                }
                strArr2 = OHealthDeviceHook.stringArray(whiteList);
                Object callMethod3 = null;
                // The short form reads mms from its config object, while the long form asks the
                // holder itself; each read failure just leaves the value null.
                if (endsWith) {
                    if (obj3 != null) {
                        try {
                            callMethod3 = XposedHelpers.callMethod(obj3, "getMms");
                        } catch (Throwable unused5) {
                        }
                    }
                } else {
                    try {
                        callMethod3 = XposedHelpers.callMethod(staticObjectField3, "mms");
                    } catch (Throwable unused6) {
                    }
                }
                strArr = OHealthDeviceHook.stringArray(callMethod3);
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("main", on);
            bundle.putBoolean("screenOnPush", on2);
            // Collection.toArray with an IntFunction returns a String array of exactly the list
            // size.
            bundle.putStringArray("open", (String[]) arrayList.toArray(new StringArrayFactory((byte) 0)));
            bundle.putStringArray("closed", (String[]) arrayList2.toArray(new StringArrayFactory((byte) 1)));
            if (strArr2 != null) {
                bundle.putStringArray("defaults", strArr2);
            }
            if (strArr != null) {
                bundle.putStringArray("mms", strArr);
            }
            // The provider's reply is not inspected; success is logged with the switch values and
            // list sizes.
            OHealthDeviceHook.hostContext.getContentResolver().call(HostNotifyProvider.URI, "policySnapshot", (String) null, bundle);
            String str4 = "OHEALTH_POLICY_PUSH main=" + on + " screen=" + on2 + " open=" + arrayList.size() + " closed=" + arrayList2.size();
            HookRuntime.log(str4);
            OHealthDeviceHook.trace(str4);
        } catch (Throwable th) {
            String valueOf = String.valueOf(th);
            // Long messages are cut to their first 180 characters for the log, while the trace
            // records only the exception class name.
            if (valueOf.length() > 180) {
                valueOf = valueOf.substring(0, 180);
            }
            HookRuntime.log("OHEALTH_POLICY_PUSH_FAILED " + valueOf);
            OHealthDeviceHook.trace("OHEALTH_POLICY_PUSH_FAILED " + th.getClass().getSimpleName());
            if (gen2 != atomicInteger.get()) {
                return;
            }
            // The exception class name becomes the retry reason, as "context" and "app-context" do
            // above.
            OHealthDeviceHook.retryPolicy(th.getClass().getSimpleName());
        }
    }
}
