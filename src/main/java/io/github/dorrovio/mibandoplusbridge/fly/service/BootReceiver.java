/*
 * Handles boot completion, user unlock and package replacement. Only when the user is unlocked, it
 * starts a daemon thread that runs a PostedAppTask with the context and the goAsync pending
 * result, keeping the broadcast open while the work runs off the main thread.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.ralbevio.coui.host.PostedAppTask;

import java.lang.invoke.VarHandle;

public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.BOOT_COMPLETED".equals(action) || "android.intent.action.USER_UNLOCKED".equals(action) || "android.intent.action.MY_PACKAGE_REPLACED".equals(action)) {
            if (context.getSystemService(UserManager.class).isUserUnlocked()) {
                BroadcastReceiver.PendingResult result = goAsync();
                PostedAppTask recovery = new PostedAppTask((byte) 28);
                recovery.owner = context;
                recovery.argument = result;
                // Publishes the task's fields before the new thread reads them.
                VarHandle.storeStoreFence();
                Thread thread = new Thread(recovery, "OplusBandBootRecovery");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }
}
