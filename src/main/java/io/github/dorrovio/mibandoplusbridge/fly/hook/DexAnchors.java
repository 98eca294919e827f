package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.MultiDexContainer;

/**
 * What the module learns of the host's build, and the host-side state shared by the scoped apps:
 * the host application, whether the build renamed its members, the band's card and the music
 * mirror (part C, #22, does the music members' work).
 */
public final class DexAnchors {
    /** The host application, set when it starts. */
    public static volatile Context app;
    /** The host build names its members in short form (its readable classes are missing). */
    public static volatile boolean renamedBuild;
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

    public static void mirror(String method, Object[] args) {
    }

    public static void mirrorServiceState(Object service, boolean connected, boolean playing) {
    }

    public static void publish(boolean playing, int position, int volume, String title, String artist,
            int duration, int maxVolume) {
    }

    public static void wrapHandler() {
    }

    /** Who called, for the process-exit log lines. */
    public static String caller() {
        return "";
    }
}
