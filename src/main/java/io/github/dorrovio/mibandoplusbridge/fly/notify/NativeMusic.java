package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.content.Context;
import android.content.Intent;

/** Hands a band music request to OHealth's own music bridge, where the module's receiver runs it. */
public final class NativeMusic {
    public static final String ACTION = "io.github.dorrovio.mibandoplusbridge.fly.MUSIC";

    private NativeMusic() {
    }

    /** key: 0 play, 1 pause, 3 previous, 4 next, 5 volume (to volume percent); refresh asks for state. */
    public static void dispatch(Context context, int key, int volume, boolean refresh) {
        context.sendBroadcast(new Intent(ACTION).setPackage("com.heytap.health")
                .putExtra("key", key).putExtra("volume", volume).putExtra("refresh", refresh));
    }
}
