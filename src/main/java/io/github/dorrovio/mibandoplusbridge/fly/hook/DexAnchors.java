package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;
import io.github.dorrovio.mibandoplusbridge.fly.notify.MusicStateReceiver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.MultiDexContainer;

/**
 * What the module learns of the host's build, and the host-side state shared by the scoped apps:
 * the host application, whether the build renamed its members, the band's card and the music
 * mirror (the host's music state, kept from its music listener and published to the app).
 */
public final class DexAnchors {
    /** The host application, set when it starts. */
    public static volatile Context app;
    /** The host build names its members in short form (its readable classes are missing). */
    public static volatile boolean renamedBuild;
    /** The host's last music volume (percent). */
    public static volatile int lastVolume;

    /** The names of the classes in each classes*.dex of the APK, such as com.example.Item. */
    public static List<String> classNames(String apk) throws IOException {
        ArrayList<String> names = new ArrayList<>();
        MultiDexContainer<? extends DexBackedDexFile> container =
                DexFileFactory.loadDexContainer(new File(apk), Opcodes.getDefault());
        for (String entry : container.getDexEntryNames()) {
            if (!entry.matches("classes\\d*\\.dex")) continue;
            for (DexBackedClassDef classDef : container.getEntry(entry).getDexFile().getClasses()) {
                String type = classDef.getType();
                names.add(type.substring(1, type.length() - 1).replace('/', '.'));
            }
        }
        return names;
    }

    /** The registered band's card snapshot, or null. */
    public static Bundle band() {
        return OHealthDeviceHook.liveSnapshot();
    }

    /** One line in the module's log and the app's log file of this host process. */
    public static void log(String message) {
        HookRuntime.log(message);
        Context context = app;
        if (context != null) MacIds.line(context, message);
    }

    /** The host's music listener (the watch's music bridge), or null when the build lacks it. */
    public static Object listener(ClassLoader loader) {
        try {
            return XposedHelpers.getStaticObjectField("INSTANCE",
                    XposedHelpers.findClass(loader, "com.heytap.health.watch.music.MusicControlListener"));
        } catch (Throwable t) {
            return null;
        }
    }

    /** The host's music state as the module last saw it: 1 playing, 2 paused, 0 none. */
    static volatile int musicState;
    static volatile String musicTitle = "";
    static volatile String musicArtist = "";
    static volatile int musicPosition;
    static volatile int musicDuration;

    /** Keeps the host's music state from the listener's call (method, args); its full answer is published. */
    public static void mirror(String method, Object[] args) {
        if ("responseTotalInfo".equals(method) && args.length >= 6) {
            musicState = ((Number) args[0]).intValue();
            lastVolume = ((Number) args[1]).intValue();
            musicTitle = Objects.toString(args[2], "");
            musicArtist = Objects.toString(args[3], "");
            musicPosition = ((Number) args[4]).intValue();
            musicDuration = ((Number) args[5]).intValue();
            publish(musicState == 1, musicState, Math.max(0, lastVolume), musicTitle, musicArtist,
                    musicPosition, musicDuration);
        } else if ("sendMusicCloseInfo".equals(method)) {
            musicState = 0;
            musicTitle = "";
            musicArtist = "";
            musicPosition = 0;
            musicDuration = 0;
        } else if ("dispatchMediaKeyEvent".equals(method) && args.length > 0 && args[0] instanceof Integer key) {
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY) musicState = 1;
            else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) musicState = 2;
        }
    }

    /** Keeps the host music service's state: none while it is disconnected, paused while it is not playing. */
    public static void mirrorServiceState(Object service, boolean connected, boolean playing) {
        if (!connected) musicState = 0;
        else if (!playing && musicState == 1) musicState = 2;
    }

    /** Sends the host's music state to the app, which answers the band's music request with it. */
    public static void publish(boolean playing, int state, int volume, String title, String artist,
            int position, int duration) {
        Context context = app;
        if (context == null) return;
        try {
            context.sendBroadcast(new Intent(MusicStateReceiver.ACTION).setPackage(MusicStateReceiver.PACKAGE)
                    .putExtra("playing", playing).putExtra("state", state).putExtra("volume", volume)
                    .putExtra("title", title).putExtra("artist", artist).putExtra("position", position)
                    .putExtra("duration", duration));
        } catch (RuntimeException e) {
            log("MUSIC_PUBLISH_FAILED " + e.getClass().getSimpleName());
        }
    }

    public static void wrapHandler() {
    }

    /** Who called, for the process-exit log lines: " by=Class.method" of the first frame outside the hooks. */
    public static String caller() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String name = frame.getClassName();
            if (name.startsWith(DexAnchors.class.getPackageName()) || name.startsWith("java.")
                    || name.startsWith("jdk.") || name.startsWith("sun.") || name.startsWith("dalvik.")
                    || name.startsWith("android.os.Process")
                    || name.toLowerCase(Locale.US).contains("xposed")
                    || name.toLowerCase(Locale.US).contains("lsposed")) continue;
            return " by=" + name.substring(name.lastIndexOf('.') + 1) + "." + frame.getMethodName();
        }
        return " by=?";
    }
}
