/*
 * Installs Xposed hooks into the host health app, with one hook group per task, chosen by the byte
 * given to the constructor. Cases 0–2 attach row and target callbacks to Method objects already
 * held by OHealthDeviceHook, and throw IllegalStateException if that method is still null. Case 3
 * finds the wearable item classes, hooks rows to hide and rows that open native pages, then adds
 * notification and transport hooks. Cases 4 and the default hook the device image page and the
 * watch render methods, found by their parameter types. The classLoader field must be set before
 * run is called.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.pm.ApplicationInfo;
import android.widget.ImageView;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;
import io.github.dorrovio.mibandoplusbridge.fly.ui.ToggleListenerOrRowFilter;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each instance runs one hook group, and run may throw, so the caller decides what a failed
 * install means.
 */
public final class OHealthDeviceHookTask implements HookRuntime.ThrowingRunnable {
    /**
     * Must be assigned before run, since every branch resolves host classes and builds its
     * callbacks through this loader; it is not set by the constructor.
     */
    public ClassLoader classLoader;
    /**
     * Selects the switch branch in run: 0 device list, 1 refresh, 2 reset, 3 wearable items and
     * notifications, 4 image page, and any other value the watch render hooks.
     */
    public final byte classId;

    public OHealthDeviceHookTask(byte b) {
        this.classId = b;
    }

    @Override
    public final void run() {
        // Each case reads the shared static lookups of OHealthDeviceHook at call time, so those
        // lookups must have run first or cases 0–2 throw.
        switch (this.classId) {
            case 0: {
                ClassLoader classLoader = this.classLoader;
                if (OHealthDeviceHook.listMethod != null) {
                    // The list hook needs the argument position recorded with the method, so both
                    // statics are read together here.
                    int listArgsIndex = OHealthDeviceHook.listArgsIndex;
                    Method listMethod = OHealthDeviceHook.listMethod;
                    DeviceRowHook hook = new DeviceRowHook();
                    hook.index = listArgsIndex;
                    hook.loader = classLoader;
                    // The fence orders the field stores on the hook above before the store that
                    // publishes it through hookMethod, so a thread that later calls the hook sees
                    // index and loader set.
                    VarHandle.storeStoreFence();
                    XposedHelpers.hookMethod(listMethod, hook);
                } else {
                    // The message tag names which lookup was missing, letting whoever catches this
                    // tell the cases apart.
                    throw new IllegalStateException("DEVICE_LIST");
                }
                return;
            }
            case 1: {
                ClassLoader classLoader = this.classLoader;
                if (OHealthDeviceHook.refreshMethod != null) {
                    Method refreshMethod = OHealthDeviceHook.refreshMethod;
                    // DeviceTargetHook is built in mode 0 here and mode 10 in case 2, so refresh
                    // and reset share one callback class.
                    DeviceTargetHook hook = new DeviceTargetHook((byte) 0);
                    hook.loader = classLoader;
                    VarHandle.storeStoreFence();
                    XposedHelpers.hookMethod(refreshMethod, hook);
                } else {
                    throw new IllegalStateException("DEVICE_REFRESH");
                }
                return;
            }
            case 2: {
                ClassLoader classLoader = this.classLoader;
                if (OHealthDeviceHook.resetMethod != null) {
                    Method resetMethod = OHealthDeviceHook.resetMethod;
                    // Same pattern as case 1 with mode 10, the fence again preceding publication
                    // of the loader field.
                    DeviceTargetHook hook = new DeviceTargetHook((byte) 10);
                    hook.loader = classLoader;
                    VarHandle.storeStoreFence();
                    XposedHelpers.hookMethod(resetMethod, hook);
                } else {
                    throw new IllegalStateException("DEVICE_RESET");
                }
                return;
            }
            case 3: {
                ClassLoader classLoader = this.classLoader;
                // Two candidate names are passed for the event type; the result may be null, in
                // which case the watch face row falls back to an itemClick hook below.
                Class firstClass = OHealthDeviceHook.firstClass(classLoader,
                        "com.heytap.health.device.flexadapter.refresh.EventType", "lq.e");

                // Collect concrete subclasses of BaseWearableItem found in the host APKs
                List<String> itemNames;
                // First scan: keep only concrete subclasses of the base item; if the base class
                // cannot be loaded, the list starts empty and the fallback below takes over.
                Class baseItem;
                try {
                    // initialize false loads the class without running its static initializers,
                    // which matters when probing many host classes.
                    baseItem = Class.forName("com.heytap.health.device.tab.itemview.wearable.BaseWearableItem", false,
                            classLoader);
                } catch (ClassNotFoundException e) {
                    baseItem = null;
                }
                if (baseItem == null) {
                    itemNames = Collections.emptyList();
                } else {
                    ApplicationInfo applicationInfo = OHealthDeviceHook.hostContext.getApplicationInfo();
                    List<String> apkPaths = new ArrayList<>();
                    // The base APK and every split APK are scanned, because item classes may live
                    // in any of them.
                    if (applicationInfo.sourceDir != null) {
                        apkPaths.add(applicationInfo.sourceDir);
                    }
                    if (applicationInfo.splitSourceDirs != null) {
                        for (String splitDir : applicationInfo.splitSourceDirs) {
                            apkPaths.add(splitDir);
                        }
                    }
                    List<String> found = new ArrayList<>();
                    itemNames = found;
                    for (String apkPath : apkPaths) {
                        List<String> classNames;
                        try {
                            // A failure reading one APK skips only that APK.
                            classNames = DexAnchors.classNames(apkPath);
                        } catch (Throwable e) {
                            continue;
                        }
                        try {
                            for (String className : classNames) {
                                // Nested and anonymous classes, whose names contain '$', are
                                // skipped, as is anything outside the wearable item package.
                                if (!className.startsWith("com.heytap.health.device.tab.itemview.wearable.")
                                        || className.indexOf('$') >= 0) {
                                    continue;
                                }
                                Class candidate;
                                try {
                                    candidate = Class.forName(className, false, classLoader);
                                } catch (ClassNotFoundException | NoClassDefFoundError e) {
                                    continue;
                                }
                                if (candidate == baseItem) {
                                    continue;
                                }
                                // Names are added without a duplicate check, so a class listed in
                                // two APKs would appear twice and be hooked twice below.
                                if (baseItem.isAssignableFrom(candidate) && !Modifier.isAbstract(candidate.getModifiers())) {
                                    found.add(className);
                                }
                            }
                        } catch (Throwable e) {
                            // stop scanning this APK
                        }
                    }
                }

                // isEmpty records whether the subclass scan found nothing; it later decides
                // whether the row filter is installed.
                boolean isEmpty = itemNames.isEmpty();
                if (isEmpty) {
                    // Second scan: any top-level name in the package, shared through a static
                    // cache so it runs at most once while the cache stays set.
                    itemNames = OHealthDeviceHook.scannedNamesCache;
                    if (itemNames == null) {
                        ArrayList<String> scanned = new ArrayList<>();
                        itemNames = scanned;
                        try {
                            ApplicationInfo applicationInfo = OHealthDeviceHook.hostContext.getApplicationInfo();
                            List<String> apkPaths = new ArrayList<>();
                            if (applicationInfo.sourceDir != null) {
                                apkPaths.add(applicationInfo.sourceDir);
                            }
                            if (applicationInfo.splitSourceDirs != null) {
                                for (String splitDir : applicationInfo.splitSourceDirs) {
                                    apkPaths.add(splitDir);
                                }
                            }
                            for (String apkPath : apkPaths) {
                                // Unlike the first scan, one failing APK aborts the rest, and
                                // whatever was gathered up to then is still cached.
                                List<String> classNames = DexAnchors.classNames(apkPath);
                                for (String className : classNames) {
                                    if (className.startsWith("com.heytap.health.device.tab.itemview.wearable.")) {
                                        if (className.indexOf('$') >= 0) {
                                            continue;
                                        }
                                        // contains keeps names unique across APKs, at a linear
                                        // cost per insert.
                                        if (!scanned.contains(className)) {
                                            scanned.add(className);
                                        }
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            HookRuntime.log("OHEALTH_WEARABLE_SCAN_FAILED " + th);
                        }
                        // The cache is stored even when empty, so later runs skip scanning and go
                        // straight to the fallback list.
                        OHealthDeviceHook.scannedNamesCache = scanned;
                    }
                    HookRuntime.log("OHEALTH_WEARABLE_SCAN class=" + itemNames.size());
                    if (itemNames.isEmpty()) {
                        // Fall back to the known item names
                        ArrayList<String> arrayList = new ArrayList<>();
                        itemNames = arrayList;
                        // Fallback list: the known hide names plus the native page keys, each
                        // prefixed with the package, e.g. "Foo" becomes
                        // "com.heytap.health.device.tab.itemview.wearable.Foo".
                        for (String item : OHealthDeviceHook.HIDE_ITEMS) {
                            arrayList.add("com.heytap.health.device.tab.itemview.wearable." + item);
                        }
                        for (String page : OHealthDeviceHook.NATIVE_PAGES.keySet()) {
                            arrayList.add("com.heytap.health.device.tab.itemview.wearable." + page);
                        }
                    }
                }
                // Hide items are always added if absent; when itemNames is the cached list, these
                // additions also land in that shared cache.
                for (String item : OHealthDeviceHook.HIDE_ITEMS) {
                    String packageItem = "com.heytap.health.device.tab.itemview.wearable." + item;
                    if (!itemNames.contains(packageItem)) {
                        itemNames.add(packageItem);
                    }
                }
                for (String itemClass : itemNames) {
                    // The simple name is the text after the last dot; with no dot, lastIndexOf
                    // gives -1 and the whole string is used.
                    String simpleName = itemClass.substring(itemClass.lastIndexOf('.') + 1);
                    // Rows to hide match either the hide list or a name pattern, e.g.
                    // "DeviceFirmwareUpdateItem" matches on "Firmware" and on the "UpdateItem"
                    // suffix.
                    if (OHealthDeviceHook.HIDE_ITEMS.contains(simpleName) || simpleName.contains("Ota")
                            || simpleName.contains("Firmware") || simpleName.contains("NewFunction")
                            || simpleName.endsWith("UpdateItem")) {
                        // Only the watch face row uses interceptEvent with the event type, and
                        // initData with a Map; every other hidden row uses itemClick and initData
                        // taking kotlin.Unit.
                        Class eventType = "DeviceWatchFaceItem".equals(simpleName) ? firstClass : null;
                        String initDataType = "DeviceWatchFaceItem".equals(simpleName) ? "java.util.Map" : "kotlin.Unit";
                        OHealthMusicHookCallback rowHook = new OHealthMusicHookCallback((byte) 3);
                        // Each hook is tried on its own, so a missing method only logs and the
                        // other hooks on the row still install.
                        try {
                            if (eventType != null) {
                                XposedHelpers.findAndHookMethod(itemClass, classLoader, "interceptEvent", eventType,
                                        new OHealthMusicHookCallback((byte) 4));
                            } else {
                                XposedHelpers.findAndHookMethod(itemClass, classLoader, "itemClick",
                                        new OHealthMusicHookCallback((byte) 5));
                            }
                        } catch (Throwable e) {
                            HookRuntime.log("OHEALTH_WATCH_FACE_HOOK_UNAVAILABLE " + e);
                        }
                        try {
                            XposedHelpers.findAndHookMethod(itemClass, classLoader, "initData",
                                    XposedHelpers.findClass(classLoader, initDataType), rowHook);
                        } catch (Throwable e) {
                            HookRuntime.log("OHEALTH_WATCH_FACE_ROW_UNAVAILABLE " + e);
                        }
                        // The watch face row also gets initData(Object) and initView hooks, in
                        // case its initData signature differs from the Map form.
                        if ("DeviceWatchFaceItem".equals(simpleName)) {
                            try {
                                XposedHelpers.findAndHookMethod(itemClass, classLoader, "initData", Object.class, rowHook);
                            } catch (Throwable e) {
                                HookRuntime.write(5, "OHEALTH_WATCH_FACE_ROW_ALT_UNAVAILABLE initData", e);
                            }
                            try {
                                XposedHelpers.findAndHookMethod(itemClass, classLoader, "initView", rowHook);
                            } catch (Throwable e) {
                                HookRuntime.write(5, "OHEALTH_WATCH_FACE_ROW_ALT_UNAVAILABLE initView", e);
                            }
                        }
                    }
                    // A row can be both hidden and mapped to a native page; both hook sets then
                    // apply.
                    String nativePage = OHealthDeviceHook.NATIVE_PAGES.get(simpleName);
                    if (nativePage != null) {
                        try {
                            DeviceRowClickHook clickHook = new DeviceRowClickHook((byte) 1);
                            clickHook.nativePage = nativePage;
                            // Publishes the nativePage field before the click hook becomes
                            // reachable.
                            VarHandle.storeStoreFence();
                            XposedHelpers.findAndHookMethod(itemClass, classLoader, "itemClick", clickHook);
                        } catch (Throwable e) {
                            HookRuntime.log("OHEALTH_NATIVE_PAGE_UNAVAILABLE " + e);
                        }
                    }
                }
                // The row filter is only installed when the subclass scan came up empty, receiving
                // the loader and the final name list.
                if (isEmpty) {
                    ToggleListenerOrRowFilter rowFilter = new ToggleListenerOrRowFilter((byte) 1);
                    rowFilter.f$0 = classLoader;
                    rowFilter.f$1 = itemNames;
                    VarHandle.storeStoreFence();
                    // attempt is handed a tag for the filter install, so a failure there is
                    // reported under that name.
                    OHealthDeviceHook.attempt("OHEALTH_DEVICE_ROW_FILTER_UNAVAILABLE", rowFilter);
                }
                OHealthDeviceHook.installHostNotifications(classLoader, true);

                try {
                    Class notifyActivity = XposedHelpers.findClass(classLoader,
                            "com.heytap.health.device.tab.notify.NotifySettingsActivity");
                    DevicePageHook successHook = new DevicePageHook((byte) 15);
                    try {
                        // If the named method is missing, the alternate method d6 is hooked
                        // instead, plus every f0 overload on the fragment when that class is
                        // found.
                        XposedHelpers.findAndHookMethod(notifyActivity, "showSuccessFragment", successHook);
                    } catch (Throwable e) {
                        // Host build with obfuscated member names
                        XposedHelpers.findAndHookMethod(notifyActivity, "d6", successHook);
                        Class notifyFragment = OHealthDeviceHook.firstClass(classLoader,
                                "com.heytap.health.device.tab.notify.NotifySettingsFragment");
                        if (notifyFragment != null) {
                            XposedHelpers.hookAllMethods(notifyFragment, "f0", new DevicePageHook((byte) 16));
                        }
                    }
                } catch (Throwable e) {
                    // A failure in either path only logs, so the later sync screen and transport
                    // hooks still install.
                    HookRuntime.log("OHEALTH_NOTIFY_EXTRA_UNAVAILABLE " + e);
                }

                try {
                    Class syncFragment = XposedHelpers.findClass(classLoader,
                            "com.heytap.health.watch.notification.impl.ui.NotificationSyncFragment");
                    boolean hasShowScreen = false;
                    // The presence of showScreen decides which method name to hook; without it
                    // every f0 overload is hooked.
                    for (Method method : syncFragment.getDeclaredMethods()) {
                        if (method.getName().equals("showScreen")) {
                            hasShowScreen = true;
                            break;
                        }
                    }
                    String screenMethod = hasShowScreen ? "showScreen" : "f0";
                    NotifySyncScreenHook screenHook = new NotifySyncScreenHook((byte) 1);
                    // The hook is told which name was chosen, since the two forms may carry
                    // different arguments.
                    screenHook.isRenamed = hasShowScreen;
                    VarHandle.storeStoreFence();
                    XposedHelpers.hookAllMethods(syncFragment, screenMethod, screenHook);
                } catch (Throwable e) {
                    HookRuntime.log("OHEALTH_NOTIFY_SCREEN_UNAVAILABLE " + e);
                }
                // Transport extras are installed last, after all item and notification hooks.
                OHealthDeviceHook.installTransportExtras(classLoader);
                return;
            }
            case 4: {
                ClassLoader classLoader = this.classLoader;
                Class viewModel = XposedHelpers.findClass(classLoader, "com.heytap.health.linkage.ui.DeviceDetailsViewModel");
                Class argType = XposedHelpers.findClass(classLoader, "jz.a0");
                // Only the first declared method taking exactly one jz.a0 is hooked;
                // getDeclaredMethods has no defined order, so with several matches the one picked
                // is not fixed.
                for (Method method : viewModel.getDeclaredMethods()) {
                    Class[] parameterTypes = method.getParameterTypes();
                    if (parameterTypes.length == 1 && parameterTypes[0] == argType) {
                        XposedHelpers.hookMethod(method, new DevicePageHook((byte) 8));
                        HookRuntime.log("OHEALTH_DEVICE_IMAGE_PAGE_INSTALLED " + method.getName());
                        return;
                    }
                }
                // Reached only when no method matched.
                throw new IllegalStateException("PAGE_IMAGE");
            }
            default: {
                Class watchView = XposedHelpers.findClass(this.classLoader, "com.heytap.health.watchpair.view.WatchView");
                // One shared callback is used for all three method shapes below.
                DevicePageHook renderHook = new DevicePageHook((byte) 9);
                int hooks = 0;
                for (Method method : watchView.getDeclaredMethods()) {
                    Class[] parameterTypes = method.getParameterTypes();
                    // Matches methods of (String, String), void f(boolean), or void taking an
                    // ImageView; each match is hooked and counted.
                    if (parameterTypes.length == 2 && parameterTypes[0] == String.class
                            && parameterTypes[1] == String.class) {
                        XposedHelpers.hookMethod(method, renderHook);
                    } else if (parameterTypes.length == 1 && parameterTypes[0] == boolean.class
                            && method.getReturnType() == void.class && method.getName().equals("f")) {
                        XposedHelpers.hookMethod(method, renderHook);
                    } else if (parameterTypes.length == 1 && parameterTypes[0] == ImageView.class
                            && method.getReturnType() == void.class) {
                        XposedHelpers.hookMethod(method, renderHook);
                    } else {
                        continue;
                    }
                    hooks++;
                }
                // Succeeds if at least one method matched, e.g. one (String, String) method and
                // one ImageView setter log hooks=2; zero matches throws.
                if (hooks != 0) {
                    HookRuntime.log("OHEALTH_DEVICE_IMAGE_RENDER_INSTALLED hooks=" + hooks);
                } else {
                    throw new IllegalStateException("WATCH_RENDER");
                }
                return;
            }
        }
    }
}
