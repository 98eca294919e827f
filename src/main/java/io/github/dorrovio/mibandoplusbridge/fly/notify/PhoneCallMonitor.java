package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The phone's calls as the band sees them. Its work runs on coordinator; closed stops it. caller
 * keeps the last name found ("来电" until one is).
 */
public final class PhoneCallMonitor {
    public final Context context;
    public final ExecutorService coordinator = Executors.newSingleThreadExecutor();
    public final SharedPreferences settings;
    public final HostCallState wireState = new HostCallState();
    public volatile boolean closed;
    public int savedRingerMode = -1;
    public String caller = "来电";

    public PhoneCallMonitor(Context context) {
        this.context = context;
        this.settings = context.getSharedPreferences("notification-settings", Context.MODE_PRIVATE);
    }

    /** Whether the app may read the phone's call state. */
    public boolean eligible() {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Re-reads the call state for a new band session; the notifications issue adds the lines it reads. */
    public void check() {
    }
}
