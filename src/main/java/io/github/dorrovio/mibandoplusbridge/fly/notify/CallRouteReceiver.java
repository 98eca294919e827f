package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Merged receiver, selected by kind: 2 applies the wanted call route again when the headset link or its audio changes. */
public final class CallRouteReceiver extends BroadcastReceiver {
    public final byte kind;

    public CallRouteReceiver(byte kind) {
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 2 -> {
                synchronized (WatchCallHeadset.LOCK) {
                    WatchCallHeadset.applyNow();
                }
            }
            default -> {
            }
        }
    }
}
