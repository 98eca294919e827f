/*
 * Stand-in for the LSPosed framework (a host program, not rebuilt here): it runs one scoped app's
 * "process" inside the Robolectric app the harness starts, as LSPosed would for the module.
 *
 * start(system, package, asUid):
 *  - reads META-INF/xposed/module.prop (minApiVersion must be at most 101), scope.list (the package
 *    must be in it) and java_init.list (the entry classes);
 *  - takes uid 10100 + the package's place in scope.list and has the harness make binder calls
 *    come from it (asUid: Robolectric's calling uid and the uid's packages);
 *  - writes the app's stand-in APK (a classes.dex made with dexlib2 that lists the app's stand-in
 *    classes, APPS) and a host context for the package whose ApplicationInfo points at it and whose
 *    resources hold the app's strings (STRINGS; getIdentifier by name under the package, getString);
 *  - creates each entry class, attaches this framework, calls onModuleLoaded and onPackageLoaded
 *    (the package's class loader is this one), then starts the app's Application: onCreate runs
 *    through call().
 * call(target, name, args...) runs a method of target (a Class for a static method) through the
 * hookers installed on it: the first installed is outermost, the innermost invokes the method (all
 * hooks have the same priority; the module sets none). The stand-in apps run their own hookable
 * calls through call(), as an app's code reaches a hooked method in LSPosed.
 * To add a stand-in app or class: list it in APPS under its package and give it the members the
 * hooks look up. The scoped apps hold notification policy access: Robolectric's NotificationManager
 * sets the interruption filter for any caller, while the app's own check reads the policy grant.
 * The stand-in clock (com.coloros.alarmclock): the module hooks AlarmAlert.ring (ClockAlarmHook.ALERT), calls
 * its snooze and dismiss, and reads the Alarm's id, alertTime and label.
 * Host methods chosen where the module names none (the module and the stand-in OHealth agree):
 * DeviceTabViewModel.setDeviceList, refresh and reset (the device tab's list, refresh and reset
 * methods); OHealthDeviceHook.TARGETS for DeviceTargetHook ids 1-9: DeviceDetailsViewModel.loadImage
 * (1), DeviceManagerApi.getDeviceByMac, getDeviceById, getOnlineDevice (2-4), getBoundDevices (5),
 * getCurrActiveDevice, getLastDevice (6, 7), DeviceAbilityManager.getNotificationAbility (8),
 * NotificationSyncManager.syncPolicy (9); WearableItemAdapter.setItems (the row filter); the
 * NATIVE_PAGES row DeviceNotificationItem.
 * OHealthDeviceHook.NOTIFY_TARGETS for OHealthMusicHookCallback ids 6-17: BTConnectionManager.connect (6),
 * HeytapNotificationListenerService.notificationPosted, notificationRemoved (7, 8),
 * NotificationBaseAbilityDevice.sendNotification, removeNotification, clearNotifications (9-11),
 * ToastUtil.showToast (12), NotificationRoomHolder.setPackageSwitchStatus (13), BTConnectionManager.reconnect,
 * cancelBond, removeBond (14-16), DeviceManagerApi.removeDevice (17).
 * OHealthDeviceHook.MUSIC_METRIC_TARGETS for
 * OHealthMusicHookCallback ids: MusicControlListener.dispatchMediaKeyEvent (0), sendMusicCloseInfo (26,
 * 28), responseTotalInfo (27), MusicService.onRequestTotalInfo (29), HomeCardViewModel.init (18) with
 * reload (OHealthHomeMetricHook.RELOAD), LockScreenDataProvider.queryHeartRate (19) and queryStep (20),
 * ContextWrapper.startActivity (22), LoginActivity.onCreate (23), Process.killProcess (24), System.exit
 * (25); DexAnchors.listener is MusicControlListener.INSTANCE. SPACE_TARGETS in com.heytap.mydevices:
 * DeviceCardManager.getCard (1) and showCard (2), its cards and removeCard. For the health import,
 * OHealthHealthImportHook.TARGETS (AccountSdk's getSsoid, setTourist, init, expire, onAccountInfo,
 * setSsoid; HealthDataApi.get).
 */
package standin.lsposed;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import com.coloros.alarmclock.alert.Alarm;
import com.coloros.alarmclock.alert.AlarmAlert;
import com.heytap.health.base.base.GlobalApplicationHolder;
import com.heytap.health.base.utils.ToastUtil;
import com.heytap.databaseengine.HealthDataApi;
import com.heytap.databaseengine.model.DataRecord;
import com.heytap.databaseengine.model.OneTimeSport;
import com.heytap.health.account.sdk.AccountInfo;
import com.heytap.health.account.sdk.AccountSdk;
import com.heytap.health.device.flexadapter.refresh.EventType;
import com.heytap.health.device.tab.DeviceTabViewModel;
import com.heytap.health.device.tab.itemview.WearableItemAdapter;
import com.heytap.health.device.tab.notify.NotifySettingsActivity;
import com.heytap.health.device.tab.itemview.wearable.BaseWearableItem;
import com.heytap.health.device.tab.itemview.wearable.DeviceFirmwareUpdateItem;
import com.heytap.health.device.tab.itemview.wearable.DeviceNotificationItem;
import com.heytap.health.device.tab.itemview.wearable.DeviceWatchFaceItem;
import com.heytap.health.deviceability.DeviceAbilityManager;
import com.heytap.health.deviceability.NotificationBaseAbilityDevice;
import com.heytap.health.devicemanager.client.DMHeytap;
import com.heytap.health.devicemanager.client.DeviceBean;
import com.heytap.health.devicemanager.client.DeviceManagerApi;
import com.heytap.health.linkage.ui.DeviceDetailsViewModel;
import com.heytap.health.linkage.ui.ImageBean;
import com.heytap.health.watch.commonnotification.HeytapNotificationListenerService;
import com.heytap.health.watch.commonnotification.HostNotification;
import com.heytap.health.watch.notification.impl.NotificationSyncManager;
import com.heytap.health.watch.notification.impl.module.NotificationHolder;
import com.heytap.health.watch.notification.impl.ui.NotificationSyncFragment;
import com.heytap.health.watch.notification.impl.whitelist.NotificationRoomHolder;
import com.heytap.health.watch.transport.BTConnectionManager;
import com.heytap.health.watchpair.view.WatchView;
import com.heytap.health.account.AccountSettings;
import com.heytap.health.account.LoginActivity;
import com.heytap.health.home.card.HomeCardViewModel;
import com.heytap.health.lockscreen.LockScreenDataProvider;
import com.heytap.health.watch.commonsync.messagehandler.FindPhoneHandler;
import com.heytap.health.watch.commonsync.util.FindPhoneUtil;
import com.heytap.health.watch.music.MusicControlListener;
import com.heytap.health.watch.music.MusicService;
import com.heytap.mydevices.card.DeviceCard;
import com.heytap.mydevices.card.DeviceCardManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.writer.builder.DexBuilder;
import org.jf.dexlib2.writer.io.MemoryDataStore;

public final class LSPosedHost implements XposedInterface {
    /** The stand-in classes of each scoped app, as its APK's dex lists them. */
    public static final Map<String, List<Class<?>>> APPS = Map.of(
            "com.coloros.alarmclock", List.of(AlarmAlert.class, Alarm.class), "com.heytap.health", List.of(
            BaseWearableItem.class, DeviceWatchFaceItem.class, DeviceFirmwareUpdateItem.class,
            DeviceNotificationItem.class, EventType.class, DeviceTabViewModel.class, WearableItemAdapter.class,
            DMHeytap.class, DeviceManagerApi.class, DeviceBean.class, DeviceAbilityManager.class,
            NotificationBaseAbilityDevice.class, NotificationSyncManager.class, DeviceDetailsViewModel.class,
            ImageBean.class, WatchView.class,
            GlobalApplicationHolder.class, ToastUtil.class, NotifySettingsActivity.class, HostNotification.class,
            HeytapNotificationListenerService.class, NotificationRoomHolder.class, NotificationHolder.class,
            NotificationSyncFragment.class, BTConnectionManager.class, MusicControlListener.class, MusicService.class,
            FindPhoneHandler.class, FindPhoneUtil.class, LockScreenDataProvider.class, HomeCardViewModel.class,
            LoginActivity.class, AccountSettings.class,
            AccountSdk.class, AccountInfo.class, HealthDataApi.class, DataRecord.class, OneTimeSport.class),
            "com.heytap.mydevices", List.of(DeviceCardManager.class, DeviceCard.class));
    /** The strings of each scoped app's resources the hooks look up: name and text, ids from STRING_ID on. */
    public static final Map<String, List<String[]>> STRINGS = Map.of("com.heytap.health",
            List.<String[]>of(new String[] {"settings_enable_after_connected", "连接设备后生效"}));
    static final int STRING_ID = 0x7e0b0001;

    /** The process running now; the stand-in apps' call() goes through its hooks. */
    public static volatile LSPosedHost current;

    public final String packageName;
    /** What the module logged through the framework. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public Application application;
    private final Map<Executable, List<Hooker>> hooks = new ConcurrentHashMap<>();

    private LSPosedHost(String packageName) {
        this.packageName = packageName;
    }

    /** Starts the package's process with the module loaded; see the header. */
    public static LSPosedHost start(Context system, String packageName, BiConsumer<String, Integer> asUid)
            throws Exception {
        Properties prop = new Properties();
        try (InputStream in = resource("module.prop")) {
            prop.load(in);
        }
        if (Integer.parseInt(prop.getProperty("minApiVersion", "0")) > 101) {
            throw new IllegalStateException("module needs API " + prop.getProperty("minApiVersion"));
        }
        List<String> scope = lines("scope.list");
        if (!scope.contains(packageName)) throw new IllegalStateException(packageName + " is not in scope");
        LSPosedHost host = new LSPosedHost(packageName);
        current = host;
        asUid.accept(packageName, 10100 + scope.indexOf(packageName));

        ClassLoader loader = LSPosedHost.class.getClassLoader();
        File apk = new File(system.getCacheDir(), "lsposed/" + packageName + ".apk");
        writeApk(apk, APPS.getOrDefault(packageName, List.of()));
        HostContext context = new HostContext(system, packageName, apk, loader);
        host.application = new HostApplication(context);
        context.application = host.application;

        for (String entry : lines("java_init.list")) {
            XposedModule module = (XposedModule) Class.forName(entry).getDeclaredConstructor().newInstance();
            module.attachFramework(host);
            module.onModuleLoaded(() -> packageName);
            module.onPackageLoaded(new XposedModuleInterface.PackageLoadedParam() {
                @Override
                public String getPackageName() {
                    return packageName;
                }

                @Override
                public ClassLoader getDefaultClassLoader() {
                    return loader;
                }
            });
        }
        call(host.application, "onCreate");
        return host;
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = LSPosedHost.class.getClassLoader().getResourceAsStream("META-INF/xposed/" + name);
        if (in == null) throw new IOException("META-INF/xposed/" + name + " missing");
        return in;
    }

    private static List<String> lines(String name) throws IOException {
        try (InputStream in = resource(name)) {
            List<String> lines = new ArrayList<>();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank()) lines.add(line.strip());
            }
            return lines;
        }
    }

    /** An APK holding classes.dex, which lists the classes (no code). */
    private static void writeApk(File apk, List<Class<?>> classes) throws IOException {
        DexBuilder builder = new DexBuilder(Opcodes.getDefault());
        for (Class<?> type : classes) {
            builder.internClassDef("L" + type.getName().replace('.', '/') + ";", type.getModifiers(),
                    "Ljava/lang/Object;", List.of(), null, Set.of(), List.of(), List.of());
        }
        MemoryDataStore dex = new MemoryDataStore();
        builder.writeTo(dex);
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex.getData());
            zip.closeEntry();
        }
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return hooker -> {
            hooks.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(hooker);
            return new HookHandle() {
            };
        };
    }

    @Override
    public void log(int priority, String tag, String msg) {
        log.add(tag + ": " + msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        log(priority, tag, msg + " " + tr);
    }

    /** The hookers installed on the method, outermost first. */
    private List<Hooker> hookers(Executable method) {
        return hooks.getOrDefault(method, Collections.emptyList());
    }

    /**
     * Runs target's method name (a static one when target is a Class; the most derived one whose
     * parameters take args) through its hookers; a checked exception comes back wrapped.
     */
    public static Object call(Object target, String name, Object... args) {
        boolean isStatic = target instanceof Class<?>;
        for (Class<?> type = isStatic ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && takes(method.getParameterTypes(), args)
                        && isStatic == Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    try {
                        return current.run(method, isStatic ? null : target, args, 0);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodError(target + "#" + name);
    }

    private static boolean takes(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        return type == boolean.class ? Boolean.class : type == int.class ? Integer.class
                : type == long.class ? Long.class : type == float.class ? Float.class
                : type == double.class ? Double.class : type == byte.class ? Byte.class
                : type == short.class ? Short.class : Character.class;
    }

    private Object run(Executable method, Object self, Object[] args, int index) throws Throwable {
        List<Hooker> chain = hookers(method);
        if (index == chain.size()) {
            try {
                return method instanceof Method m ? m.invoke(self, args) : ((Constructor<?>) method).newInstance(args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        return chain.get(index).intercept(new Chain() {
            @Override
            public Executable getExecutable() {
                return method;
            }

            @Override
            public Object getThisObject() {
                return self;
            }

            @Override
            public List<Object> getArgs() {
                return Arrays.asList(args.clone());
            }

            @Override
            public Object proceed(Object[] next) throws Throwable {
                return run(method, self, next, index + 1);
            }
        });
    }

    /** The scoped app's context: its package, APK and class loader over the harness's context. */
    static final class HostContext extends ContextWrapper {
        private final String packageName;
        private final ApplicationInfo info;
        private final ClassLoader loader;
        private final Resources resources;
        Application application;

        HostContext(Context base, String packageName, File apk, ClassLoader loader) {
            super(base);
            this.packageName = packageName;
            this.loader = loader;
            resources = new HostResources(base.getResources(), packageName);
            info = new ApplicationInfo(base.getApplicationInfo());
            info.packageName = packageName;
            info.sourceDir = apk.getPath();
            info.publicSourceDir = apk.getPath();
            info.splitSourceDirs = null;
        }

        @Override
        public String getPackageName() {
            return packageName;
        }

        @Override
        public ApplicationInfo getApplicationInfo() {
            return info;
        }

        @Override
        public ClassLoader getClassLoader() {
            return loader;
        }

        @Override
        public Resources getResources() {
            return resources;
        }

        @Override
        public Context getApplicationContext() {
            return application;
        }
    }

    /** The scoped app's resources: its STRINGS over the harness's resources. */
    static final class HostResources extends Resources {
        private final String packageName;
        private final List<String[]> strings;

        HostResources(Resources base, String packageName) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            this.packageName = packageName;
            strings = STRINGS.getOrDefault(packageName, List.of());
        }

        @Override
        public int getIdentifier(String name, String type, String defPackage) {
            for (int i = 0; i < strings.size(); i++) {
                if ("string".equals(type) && packageName.equals(defPackage) && strings.get(i)[0].equals(name)) {
                    return STRING_ID + i;
                }
            }
            return super.getIdentifier(name, type, defPackage);
        }

        @Override
        public String getString(int id) {
            int index = id - STRING_ID;
            return index >= 0 && index < strings.size() ? strings.get(index)[1] : super.getString(id);
        }
    }

    /** The scoped app's Application. */
    static final class HostApplication extends Application {
        HostApplication(Context base) {
            attachBaseContext(base);
        }
    }
}
