/*
 * Copies this package's preference XML files from under /data/misc into the app's shared_prefs
 * directory when the app starts. Existing local files are never overwritten. A marker file in
 * no-backup storage stops later runs, and any failure is only logged, so the next start tries
 * again.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Carries the legacy preference files into the app storage on first run.
 */
public final class BridgeApplication extends Application {
    @Override public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        File marker = new File(base.getNoBackupFilesDir(), "legacy-prefs-migrated");
        // The package name is pasted into a shell command, so a name with any other character
        // skips migration.
        if (marker.exists() || !base.getPackageName().matches("[A-Za-z0-9._]+")) return;
        File prefsDir = new File(base.getDataDir(), "shared_prefs");
        try {
            // The trailing true keeps the exit status zero when no glob matches.
            String command = "for f in /data/misc/*/prefs/" + base.getPackageName() + "/*.xml /data/misc/*/*/prefs/" + base.getPackageName() + "/*.xml; do [ -f \"$f\" ] && echo \"$f\"; done; true";
            int copied = 0;
            ArrayList<String> sources = MacIds.lines(new String(MacIds.rootBytes(command), StandardCharsets.UTF_8));
            for (String source : sources) {
                String name = source.substring(source.lastIndexOf('/') + 1);
                if (!name.matches("[A-Za-z0-9._-]+\\.xml")) continue;
                File destination = new File(prefsDir, name);
                if (destination.exists()) continue;
                // Each single quote becomes '\'' so a path stays one quoted shell argument.
                byte[] value = MacIds.rootBytes("cat '" + source.replace("'", "'\\''") + "'");
                if (value.length == 0) continue;
                MacIds.write(prefsDir, destination, value);
                copied++;
            }
            // If the marker cannot be created, the throw leaves it absent so the next start
            // retries, skipping files already copied.
            if (!marker.createNewFile() && !marker.exists()) throw new IOException("MARKER_NOT_WRITTEN");
            Log.i("OplusBandBridge", "LEGACY_PREFS_MIGRATED files=" + copied);
        } catch (IOException | RuntimeException exception) {
            Log.i("OplusBandBridge", "LEGACY_PREFS_MIGRATION_DEFERRED " + exception.getMessage());
        }
    }
}
