package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.bluetooth.BluetoothDevice;
import android.app.Notification;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;
import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.notify.CallPresentation;
import io.github.dorrovio.mibandoplusbridge.fly.notify.FindPhone;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NativeMusic;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The module in OHealth: the registered band becomes one of OHealth's devices. All state is static,
 * one copy per host process: the host context, the device tab's methods, and the band's card
 * snapshot, fetched from the app's {@link DeviceCardProvider} and fetched again whenever the card
 * changes.
 */
public final class OHealthDeviceHook {
    /** The host classes and methods hooked, by the ids of {@link DeviceTargetHook} (1 to 9). */
    static final String DEVICES = "com.heytap.health.devicemanager.client.DeviceManagerApi";
    static final String[][] TARGETS = {
            {"com.heytap.health.linkage.ui.DeviceDetailsViewModel", "loadImage"},
            {DEVICES, "getDeviceByMac"},
            {DEVICES, "getDeviceById"},
            {DEVICES, "getOnlineDevice"},
            {DEVICES, "getBoundDevices"},
            {DEVICES, "getCurrActiveDevice"},
            {DEVICES, "getLastDevice"},
            {"com.heytap.health.deviceability.DeviceAbilityManager", "getNotificationAbility"},
            {"com.heytap.health.watch.notification.impl.NotificationSyncManager", "syncPolicy"},
    };
    /** The host methods of OHealthMusicHookCallback ids 6 to 17, as the stand-in OHealth names them. */
    static final String NOTIFY = "com.heytap.health.watch.commonnotification.HeytapNotificationListenerService";
    static final String ABILITY = "com.heytap.health.deviceability.NotificationBaseAbilityDevice";
    static final String LINK = "com.heytap.health.watch.transport.BTConnectionManager";
    static final String[][] NOTIFY_TARGETS = {
            {LINK, "connect"},
            {NOTIFY, "notificationPosted"},
            {NOTIFY, "notificationRemoved"},
            {ABILITY, "sendNotification"},
            {ABILITY, "removeNotification"},
            {ABILITY, "clearNotifications"},
            {"com.heytap.health.base.utils.ToastUtil", "showToast"},
            {"com.heytap.health.watch.notification.impl.whitelist.NotificationRoomHolder", "setPackageSwitchStatus"},
            {LINK, "reconnect"},
            {LINK, "cancelBond"},
            {LINK, "removeBond"},
            {DEVICES, "removeDevice"},
    };

    /**
     * The music, metric and space host methods, by {@link OHealthMusicHookCallback} id: the music listener and service,
     * the home card model, the lock-screen queries, the login and exit log; in com.heytap.mydevices
     * the space's card lookup (1) and shown card (2).
     */
    static final String MUSIC = "com.heytap.health.watch.music.MusicControlListener";
    static final String LOCK = "com.heytap.health.lockscreen.LockScreenDataProvider";
    static final String SPACE = "com.heytap.mydevices.card.DeviceCardManager";
    static final String[][] MUSIC_METRIC_TARGETS = {
            {"0", MUSIC, "dispatchMediaKeyEvent"},
            {"26", MUSIC, "sendMusicCloseInfo"},
            {"27", MUSIC, "responseTotalInfo"},
            {"28", MUSIC, "sendMusicCloseInfo"},
            {"29", "com.heytap.health.watch.music.MusicService", "onRequestTotalInfo"},
            {"18", "com.heytap.health.home.card.HomeCardViewModel", "init"},
            {"19", LOCK, "queryHeartRate"},
            {"20", LOCK, "queryStep"},
            {"22", "android.content.ContextWrapper", "startActivity"},
            {"23", "com.heytap.health.account.LoginActivity", "onCreate"},
            {"24", "android.os.Process", "killProcess"},
            {"25", "java.lang.System", "exit"},
    };
    static final String[][] SPACE_TARGETS = {{"1", SPACE, "getCard"}, {"2", SPACE, "showCard"}};

    public static Method listMethod;
    public static Method refreshMethod;
    public static Method resetMethod;
    /** The index of the list among listMethod's parameters. */
    public static int listArgsIndex;
    public static volatile Context hostContext;
    public static List<String> scannedNamesCache;
    /** Rows hidden for our band besides those named Ota, Firmware, NewFunction or *UpdateItem. */
    public static final Set<String> HIDE_ITEMS = Set.of("DeviceWatchFaceItem");
    /** Rows whose click opens a native page of the host for our band: simple name to activity. */
    public static final Map<String, String> NATIVE_PAGES = Map.of("DeviceNotificationItem",
            "com.heytap.health.device.tab.notify.NotifySettingsActivity");
    /** Set while the device list is being rewritten on this thread. */
    public static final ThreadLocal<Boolean> APPENDING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /** The last card snapshot: band-state plus stepsToday, heart rate and imageUri. */
    public static volatile Bundle snapshot;
    public static Handler worker;
    /** The device tab last seen. */
    static WeakReference<Object> tab = new WeakReference<>(null);

    // Forwarded host notifications and the policy pushes.
    /** Each forwarded host notification's key and the id the band knows it by. */
    public static final ConcurrentHashMap HOST_NOTIFICATIONS = new ConcurrentHashMap();
    public static final AtomicInteger policyAttempts = new AtomicInteger();
    public static final AtomicInteger policyGeneration = new AtomicInteger();

    /** Hooks OHealth once hostContext is set: the device tab, rows, pages and device lookups. */
    public static void install(ClassLoader loader) {
        worker = new Handler(HookRuntime.thread("OHealthDeviceHook").getLooper());
        HookRuntime.observe(hostContext.getContentResolver(), DeviceCardProvider.URI, false, new CardObserver());
        fetch();
        DexAnchors.renamedBuild = firstClass(loader, "com.heytap.health.devicemanager.client.DMHeytap") == null;
        Class<?> tabClass = firstClass(loader, "com.heytap.health.device.tab.DeviceTabViewModel");
        if (tabClass != null) {
            for (Method method : tabClass.getDeclaredMethods()) {
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == List.class) {
                        listMethod = method;
                        listArgsIndex = i;
                    }
                }
                if (types.length == 0 && method.getName().equals("refresh")) refreshMethod = method;
                if (types.length == 0 && method.getName().equals("reset")) resetMethod = method;
            }
        }
        for (int id = 0; id <= 5; id++) {
            OHealthDeviceHookTask task = new OHealthDeviceHookTask((byte) id);
            task.classLoader = loader;
            attempt("OHEALTH_DEVICE_TASK_UNAVAILABLE " + id, task);
        }
        for (int id = 1; id <= 9; id++) {
            DeviceTargetHook hook = new DeviceTargetHook((byte) id);
            hook.loader = loader;
            String[] target = TARGETS[id - 1];
            attempt("OHEALTH_DEVICE_HOOK_UNAVAILABLE " + target[1], () -> XposedHelpers.hookAllMethods(
                    XposedHelpers.findClass(loader, target[0]), target[1], hook));
        }
        installMusicAndMetrics(loader);
    }

    /** The first of the named classes the loader has, without initializing it; null when none. */
    public static Class<?> firstClass(ClassLoader loader, String... names) {
        for (String name : names) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return null;
    }

    /** Runs task; a failure is logged under tag and gives false. */
    public static boolean attempt(String tag, HookRuntime.ThrowingRunnable task) {
        try {
            task.run();
            return true;
        } catch (Throwable t) {
            HookRuntime.write(Log.WARN, tag, t);
            trace(tag + " " + t.getClass().getSimpleName());
            return false;
        }
    }

    /** Asks the app for the card snapshot; on failure the last one stays. */
    static Bundle fetch() {
        Context context = hostContext;
        if (context == null) return snapshot;
        try {
            snapshot = context.getContentResolver().call(DeviceCardProvider.URI, "snapshot", null, null);
        } catch (RuntimeException e) {
            trace("OHEALTH_CARD_UNAVAILABLE " + e.getClass().getSimpleName());
        }
        return snapshot;
    }

    /** The card snapshot, registered band or not; fetched when none is held yet. */
    public static Bundle display() {
        Bundle card = snapshot;
        return card != null ? card : fetch();
    }

    /** The card snapshot while the band is registered, else null. */
    public static Bundle liveSnapshot() {
        Bundle card = display();
        return card != null && card.getBoolean("registered", false) ? card : null;
    }

    public static boolean registeredBand() {
        return liveSnapshot() != null;
    }

    /**
     * The band as a host device when arg names it (a MAC, a device id or a device) or is null;
     * null when arg names another device or no band is registered.
     */
    public static Object bandDevice(ClassLoader loader, Object arg) {
        Bundle card = liveSnapshot();
        if (card == null || (arg != null && !ourBand(arg, arg) && !matches(arg, card))) return null;
        return deviceInfo(card, loader);
    }

    /** obj (a MAC or a host device) is the snapshot's band. */
    public static boolean matches(Object obj, Bundle card) {
        if (obj == null || card == null) return false;
        try {
            Object mac = obj instanceof String ? obj : XposedHelpers.getObjectField(obj, "mMac");
            return MacIds.same(card.getString("mac", ""), String.valueOf(mac));
        } catch (Throwable t) {
            return false;
        }
    }

    /** Keeps the device tab for a later {@link #sync()}. */
    public static void remember(Object deviceTab) {
        if (deviceTab != null) tab = new WeakReference<>(deviceTab);
    }

    /**
     * Puts the band on the device tab: when its rows (the tab's current list when rows is null)
     * lack the band, or force is set, the list method runs again on them, and the row hook appends
     * the band.
     */
    public static void project(Object deviceTab, ClassLoader loader, List<?> rows, boolean force) {
        Bundle card = liveSnapshot();
        if (deviceTab == null || card == null || listMethod == null) return;
        try {
            if (rows == null) rows = (List<?>) XposedHelpers.getObjectField(deviceTab, "mDeviceList");
            if (rows == null) return;
            boolean shown = false;
            for (Object row : rows) shown |= matches(rowInfo(loader, row), card);
            if (shown && !force) return;
            Object[] args = new Object[listMethod.getParameterCount()];
            args[listArgsIndex] = new ArrayList<>(rows);
            listMethod.setAccessible(true);
            listMethod.invoke(deviceTab, args);
        } catch (Throwable t) {
            trace("OHEALTH_DEVICE_PROJECT_FAILED " + t.getClass().getSimpleName());
        }
    }

    /** The MAC or the device id is the registered band's. */
    public static boolean ourBand(Object mac, Object id) {
        Bundle card = liveSnapshot();
        if (card == null) return false;
        String deviceId = card.getString("deviceId", "");
        return MacIds.same(card.getString("mac", ""), String.valueOf(mac))
                || (id != null && !deviceId.isBlank() && deviceId.equals(String.valueOf(id)));
    }

    public static boolean ourMac(String mac) {
        return ourBand(mac, null);
    }

    /** The band as a host device, built from the snapshot. */
    public static Object deviceInfo(Bundle card, ClassLoader loader) {
        return XposedHelpers.newInstance(XposedHelpers.findClass(loader,
                        "com.heytap.health.devicemanager.client.DeviceBean"),
                card.getString("mac", ""), card.getString("name", ""), card.getString("deviceId", ""));
    }

    /** The device a tab row stands for: its mDevice when it has one, else the row itself. */
    public static Object rowInfo(ClassLoader loader, Object row) {
        try {
            return XposedHelpers.getObjectField(row, "mDevice");
        } catch (Throwable t) {
            return row;
        }
    }

    /** The device tab row (mMac) belongs to our band. */
    public static boolean selectedBand(Object holder) {
        try {
            return holder != null && ourMac(String.valueOf(XposedHelpers.getObjectField(holder, "mMac")));
        } catch (Throwable t) {
            return false;
        }
    }

    /** arg (a MAC, a Bluetooth device or a host device) is our band. */
    public static boolean bandIn(Object arg) {
        if (arg instanceof BluetoothDevice device) return ourMac(device.getAddress());
        return matches(arg, liveSnapshot());
    }

    /** Shows the band again on the remembered device tab. */
    public static void sync() {
        Context context = hostContext;
        if (context != null) project(tab.get(), context.getClassLoader(), null, true);
    }

    /** One line in the app's log file of this host process. */
    public static void trace(String message) {
        Context context = hostContext;
        if (context != null) MacIds.line(context, message);
    }

    /** Hooks NOTIFY_TARGETS' method for OHealthMusicHookCallback id; a failure is logged. */
    static void hookExtra(ClassLoader loader, int id) {
        String[] target = NOTIFY_TARGETS[id - 6];
        attempt("OHEALTH_NOTIFY_HOOK_UNAVAILABLE " + target[1], () -> XposedHelpers.hookAllMethods(
                XposedHelpers.findClass(loader, target[0]), target[1], new OHealthMusicHookCallback((byte) id)));
    }

    /** The host notification's system row. */
    static StatusBarNotification origin(Object notification) {
        return (StatusBarNotification) XposedHelpers.callMethod(notification, "getOrigin");
    }

    /** How the notification presents a call (CallPresentation.kind), 0 when it can't be read. */
    static int callKind(Object notification) {
        try {
            return CallPresentation.kind(origin(notification).getNotification());
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean isIncomingCall(Object notification) {
        return callKind(notification) != 0;
    }

    /** The band's call state until the call connects: 3 (outgoing) for an ongoing call without its timer, else 1. */
    public static int callState(Object notification) {
        return callKind(notification) == 2 ? 3 : 1;
    }

    /** The host's own decision to intercept the notification (isIntercept), null when it has none. */
    public static Boolean healthIntercept(Object notification) {
        try {
            return (Boolean) XposedHelpers.callMethod(notification, "isIntercept");
        } catch (Throwable t) {
            return null;
        }
    }

    /** Why the host's notification settings block the app ("main" switch off, app "closed"), else null. */
    public static String readAllowBlock(Object notification) {
        try {
            Object room = roomHolder();
            if (!on(XposedHelpers.callMethod(room, "getPackageSwitchStatus", "main_switch"))) return "main";
            String pkg = origin(notification).getPackageName();
            for (Object app : (List<?>) XposedHelpers.callMethod(room, "queryAll")) {
                if (pkg.equals(XposedHelpers.callMethod(app, "getPackageName"))) {
                    return on(XposedHelpers.callMethod(app, "isOpen")) ? null : "closed";
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** The screen is on and the host's settings push nothing while it is (screen_on_push off). */
    public static boolean screenOnBlocks(Object notification) {
        try {
            return !on(XposedHelpers.callMethod(roomHolder(), "getPackageSwitchStatus", "screen_on_push"))
                    && hostContext.getSystemService(PowerManager.class).isInteractive();
        } catch (Throwable t) {
            return false;
        }
    }

    static Object roomHolder() {
        return XposedHelpers.getStaticObjectField("INSTANCE", XposedHelpers.findClass(hostContext.getClassLoader(),
                "com.heytap.health.watch.notification.impl.whitelist.NotificationRoomHolder"));
    }

    /** The getter's text, "" when it has none. */
    public static String text(Object obj, String getter) {
        try {
            Object value = XposedHelpers.callMethod(obj, getter);
            return value == null ? "" : value.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    public static void notifyDrop(String reason, String pkg, String tag) {
        String line = "OHEALTH_NOTIFICATION_DROP reason=" + reason + " pkg=" + pkg + " tag=" + tag;
        HookRuntime.log(line);
        trace(line);
    }

    /** Queues the policy push again, a second later per attempt, at most five times. */
    public static void retryPolicy(String reason) {
        int attempt = policyAttempts.incrementAndGet();
        HookRuntime.log("OHEALTH_POLICY_RETRY reason=" + reason + " attempt=" + attempt);
        if (attempt <= 5) enqueuePolicy(policyGeneration.get(), attempt * 1000L);
    }

    /** A collection or array's items as strings; null for anything else. */
    public static String[] stringArray(Object value) {
        if (value instanceof Object[] items) value = List.of(items);
        if (!(value instanceof Collection<?> items)) return null;
        String[] out = new String[items.size()];
        int i = 0;
        for (Object item : items) out[i++] = String.valueOf(item);
        return out;
    }

    /** Boolean.TRUE or a non-zero number. */
    public static boolean on(Object value) {
        return Boolean.TRUE.equals(value) || (value instanceof Number number && number.intValue() != 0);
    }

    /** The registered band's card for the health import (liveSnapshot, fetched again when none is held). */
    public static Bundle registeredSnapshot() {
        return liveSnapshot();
    }

    /** The id OHealth's rows carry for a device of the app: the band's MAC for the registered band. */
    public static String healthId(String deviceId) {
        Bundle card = liveSnapshot();
        return card != null && deviceId.equals(card.getString("deviceId", ""))
                ? card.getString("mac", deviceId).toUpperCase(java.util.Locale.ROOT) : deviceId;
    }

    /** The band as a host device, kept while an import pass writes for it. */
    public static volatile Object band;

    public static void rememberBand(ClassLoader loader) {
        Object device = bandDevice(loader, null);
        if (device != null) band = device;
    }

    /** One line in the app's log file, through the given context. */
    public static void traceLine(Context context, String message) {
        if (context != null) MacIds.line(context, message);
    }

    // Notifications and policy, the transport and the space card.
    /** Hooks the host's notifications (OHealthMusicHookCallback 7 to 13): NOTIFY_TARGETS' ids. */
    public static void installHostNotifications(ClassLoader loader, boolean deviceTab) {
        for (int id = 7; id <= 13; id++) hookExtra(loader, id);
    }

    /** Hooks the host's link to our band and the bond guards (OHealthMusicHookCallback 6, 14 to 17). */
    public static void installTransportExtras(ClassLoader loader) {
        hookExtra(loader, 6);
        for (int id = 14; id <= 17; id++) hookExtra(loader, id);
    }

    /** Queues the policy push of that generation after delayMs. */
    public static void enqueuePolicy(int generation, long delayMs) {
        PolicyPushTask task = new PolicyPushTask();
        task.generation = generation;
        worker.postDelayed(task, delayMs);
    }

    /** Hands a posted or removed host notification (its system row in getOrigin) to the app on the worker. */
    public static void forwardHostNotification(Object notification, boolean removed) {
        NotificationForwardTask task = new NotificationForwardTask();
        task.notification = notification;
        task.removed = removed;
        try {
            StatusBarNotification row = origin(notification);
            Bundle extras = row.getNotification().extras;
            task.tag = row.getTag();
            task.pkg = row.getPackageName();
            task.key = row.getKey();
            task.when = row.getPostTime();
            task.title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, ""));
            task.body = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, ""));
        } catch (Throwable t) {
            trace("OHEALTH_NOTIFICATION_FORWARD_FAILED " + t.getClass().getSimpleName());
            return;
        }
        worker.post(task);
    }

    /** The card (a device space card, by its mMac) is our band's. */
    public static boolean duplicateSpaceCard(Object card) {
        return matches(card, liveSnapshot());
    }

    /** Fills our band's space card from the snapshot (name, battery, link). */
    public static void patchSdkDevice(Object card, Bundle band) {
        try {
            String name = band.getString("name", "");
            if (!name.isBlank()) XposedHelpers.findField("mName", card.getClass()).set(card, name);
            XposedHelpers.setIntField("mBattery", band.getInt("battery", -1), card);
            XposedHelpers.setBooleanField(card, "mConnected", band.getBoolean("connected", false));
        } catch (Throwable t) {
            trace("OHEALTH_SPACE_CARD_FAILED " + t.getClass().getSimpleName());
        }
    }

    /** Hooks the music bridge, the home and lock-screen metrics and the login and exit log; registers the app's
     * MUSIC, FIND_PHONE and SET_DND receivers. */
    static void installMusicAndMetrics(ClassLoader loader) {
        hookAll(loader, MUSIC_METRIC_TARGETS);
        HookRuntime.receive(hostContext, new OHealthMusicReceiver(loader, (byte) 0),
                new IntentFilter(NativeMusic.ACTION), null);
        HookRuntime.receive(hostContext, new OHealthMusicReceiver(loader, (byte) 1),
                new IntentFilter(FindPhone.ACTION), null);
        HookRuntime.receive(hostContext, new OHealthMusicReceiver(loader, (byte) 2),
                new IntentFilter("io.github.dorrovio.mibandoplusbridge.fly.action.SET_DND"), null);
    }

    /** The device space (com.heytap.mydevices): our band's card is patched; a duplicate it loaded is dropped. */
    public static void installSpace(ClassLoader loader) {
        worker = new Handler(HookRuntime.thread("OHealthDeviceHook").getLooper());
        HookRuntime.observe(hostContext.getContentResolver(), DeviceCardProvider.URI, false, new CardObserver());
        hookAll(loader, SPACE_TARGETS);
        postDropDuplicate(loader);
    }

    /** Hooks each {id, class, method} of targets with OHealthMusicHookCallback(id). */
    static void hookAll(ClassLoader loader, String[][] targets) {
        for (String[] target : targets) {
            OHealthMusicHookCallback hook = new OHealthMusicHookCallback(Byte.parseByte(target[0]));
            attempt("OHEALTH_HOOK_UNAVAILABLE " + target[0] + " " + target[2], () -> XposedHelpers.hookAllMethods(
                    XposedHelpers.findClass(loader, target[1]), target[2], hook));
        }
    }

    static void postDropDuplicate(ClassLoader loader) {
        DuplicateSpaceCardTask task = new DuplicateSpaceCardTask((byte) 0);
        task.classLoader = loader;
        if (worker != null) worker.post(task);
    }

    /** Takes every card of our band off the device space but the first. */
    public static void dropDuplicateSpaceCard(ClassLoader loader) {
        try {
            Object manager = XposedHelpers.getStaticObjectField("INSTANCE", XposedHelpers.findClass(loader, SPACE));
            boolean kept = false;
            for (Object card : new ArrayList<>((List<?>) XposedHelpers.getObjectField(manager, "cards"))) {
                if (!duplicateSpaceCard(card)) continue;
                if (kept) {
                    XposedHelpers.callMethod(manager, "removeCard", card);
                    trace("OHEALTH_SPACE_DUPLICATE_DROPPED");
                }
                kept = true;
            }
        } catch (Throwable t) {
            trace("OHEALTH_SPACE_DUPLICATE_FAILED " + t.getClass().getSimpleName());
        }
    }

    /** Fetches the card snapshot again whenever the app says the card changed. */
    static final class CardObserver extends ContentObserver {
        CardObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            fetch();
        }
    }
}
