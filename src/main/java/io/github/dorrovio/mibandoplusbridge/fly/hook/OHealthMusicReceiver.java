/*
 * Broadcast receiver in the host process that turns bridge intents into host actions. MUSIC either
 * refreshes the host's music info or sends a play, pause, previous, next or volume step through
 * the host's music listener. Id 2 applies the phone do-not-disturb filter and reports the outcome
 * as the result code. FIND_PHONE starts or stops the host's ring. Host calls pick names by
 * renamedBuild or fall back to short-named classes, and failures are logged rather than thrown.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneDnd;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec;

import java.lang.reflect.Method;

/**
 * Id 0 handles the MUSIC action, id 2 SET_DND; any other id handles FIND_PHONE.
 */
public final class OHealthMusicReceiver extends BroadcastReceiver {

    /**
     * Fixed at registration and selects which branch of onReceive runs.
     */
    public final byte classId;
    /**
     * Host class loader used to resolve the host's listener and find-phone classes by name.
     */
    public final ClassLoader loader;

    public OHealthMusicReceiver(ClassLoader cl, byte id) {
        classId = id;
        loader = cl;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (classId == 0) {
            if (intent == null ||
                    !"io.github.dorrovio.mibandoplusbridge.fly.MUSIC".equals(intent.getAction())) return;
            // refresh asks the music service to resend its full info: on renamed builds by sending
            // message 7 to the handler in field c, otherwise by calling onRequestTotalInfo.
            if (intent.getBooleanExtra("refresh", false)) {
                Object listener = DexAnchors.listener(loader);
                Object service = null;
                try {
                    if (listener != null) service = XposedHelpers.getObjectField(
                            listener, DexAnchors.renamedBuild ? "b" : "mMusicService");
                } catch (Throwable ignored) {}
                if (service == null) {
                    HookRuntime.log("MUSIC native unavailable");
                    return;
                }
                try {
                    if (DexAnchors.renamedBuild)
                        ((android.os.Handler) XposedHelpers.getObjectField(service, "c"))
                                .sendEmptyMessage(7);
                    else XposedHelpers.callMethod(service, "onRequestTotalInfo");
                } catch (Throwable ignored) {
                    HookRuntime.log("MUSIC native unavailable");
                }
                return;
            }
            int key = intent.getIntExtra("key", -1);
            int targetVolume = intent.getIntExtra("volume", 0);
            Object listener = DexAnchors.listener(loader);
            Context hostContext = DexAnchors.app;
            if (listener == null || hostContext == null) {
                HookRuntime.log("MUSIC native unavailable");
                return;
            }
            try {
                // Key 5 is one volume step. The target is compared with BleV1Codec.percent of the
                // current and maximum music stream volume; a target at or below that value steps
                // down (-1), otherwise up (+1). Example: value 40 with target 30 gives -1, and
                // target 50 gives +1. Without an AudioManager the value is 0.
                if (key == 5) {
                    int maximum = 0;
                    AudioManager audio = hostContext.getSystemService(AudioManager.class);
                    if (audio != null) maximum = BleV1Codec.percent(
                            audio.getStreamVolume(AudioManager.STREAM_MUSIC),
                            audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    XposedHelpers.callMethod(listener,
                            DexAnchors.renamedBuild ? "j" : "adjustVolume",
                            targetVolume <= maximum ? -1 : 1);
                    return;
                }
                // Only keys 0, 1, 3 and 4 map to media key codes; key 2 and any other value do
                // nothing.
                int keyCode = switch (key) {
                    case 0 -> KeyEvent.KEYCODE_MEDIA_PLAY;
                    case 1 -> KeyEvent.KEYCODE_MEDIA_PAUSE;
                    case 3 -> KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    case 4 -> KeyEvent.KEYCODE_MEDIA_NEXT;
                    default -> -1;
                };
                if (keyCode < 0) return;
                if (!DexAnchors.renamedBuild) {
                    XposedHelpers.callMethod(listener, "dispatchMediaKeyEvent", keyCode);
                    return;
                }
                // On renamed builds, the listener's k is called first; then message 5 carrying the
                // key code in arg1 goes to the handler held in field c of the listener's field b.
                XposedHelpers.callMethod(listener, "k");
                Object holder = XposedHelpers.getObjectField(listener, "b");
                if (holder == null) return;
                android.os.Handler handler =
                        (android.os.Handler) XposedHelpers.getObjectField(holder, "c");
                android.os.Message message = handler.obtainMessage(5);
                message.arg1 = keyCode;
                handler.sendMessage(message);
            } catch (Throwable ignored) {
                HookRuntime.log("MUSIC native unavailable");
            }
            return;
        }

        // on=true sets priority mode and false all, as the root path does, with the host's own policy
        // access (without it the filter stays); the answer is 1 when the filter now matches, else 0.
        if (classId == 2) {
            boolean on = intent.getBooleanExtra("on", false);
            try {
                PhoneDnd.set(context.getSystemService(NotificationManager.class), on);
            } catch (SecurityException ignored) {
            }
            // The result comes from reading the filter back, so a SecurityException that left the
            // filter unchanged gives 0.
            setResultCode(PhoneDnd.blocksNotifications(PhoneDnd.currentFilter(context)) == on ? 1 : 0);
            return;
        }

        // Any other id serves only FIND_PHONE; start=true rings, and anything else calls
        // stopPlayRing and then setVolumeToOrigin.
        if (intent == null || !"io.github.dorrovio.mibandoplusbridge.fly.FIND_PHONE".equals(intent.getAction())) return;
        if (intent.getBooleanExtra("start", false)) {
            try {
                Class<?> provider = XposedHelpers.findClass(loader,
                        "com.heytap.health.watch.commonsync.messagehandler.FindPhoneHandler");
                XposedHelpers.callMethod(XposedHelpers.newInstance(provider), "playRing");
            } catch (Throwable ignored) {
                // Fallback for builds where the handler class is obfuscated.
                try {
                    Method worker = XposedHelpers.findClass(loader,
                            "com.heytap.health.watch.commonsync.messagehandler.g")
                            .getDeclaredMethod("a", String.class);
                    worker.setAccessible(true);
                    // The static method receives a single null String argument.
                    worker.invoke(null, new Object[]{null});
                } catch (Throwable fallbackFailure) {
                    HookRuntime.log("FIND_PHONE native unavailable");
                }
            }
            return;
        }
        try {
            Object utility = XposedHelpers.getStaticObjectField("INSTANCE",
                    XposedHelpers.findClass(loader,
                            "com.heytap.health.watch.commonsync.util.FindPhoneUtil"));
            XposedHelpers.callMethod(utility, "stopPlayRing");
            XposedHelpers.callMethod(utility, "setVolumeToOrigin");
        } catch (Throwable ignored) {
            try {
                // Fallback calls d on the INSTANCE of the short-named class when FindPhoneUtil
                // cannot be used.
                XposedHelpers.callMethod(XposedHelpers.getStaticObjectField("INSTANCE",
                        XposedHelpers.findClass(loader, "ne0.d")), "d");
            } catch (Throwable fallbackFailure) {
                HookRuntime.log("FIND_PHONE native unavailable");
            }
        }
    }
}
