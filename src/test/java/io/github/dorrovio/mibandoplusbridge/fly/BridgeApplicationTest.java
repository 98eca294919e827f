/*
 * Tests the legacy preference migration that BridgeApplication runs in attachBaseContext. It
 * places a prefs file under a fresh /data/misc directory and checks that the file is copied into
 * shared_prefs and that a no-backup marker is written. A second attach, with the marker present,
 * must then copy nothing new.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs as root here, so the migration's own su reads legacy files made under /data/misc. */
@RunWith(RobolectricTestRunner.class)
public class BridgeApplicationTest {
    @Test
    public void legacyPrefsLandInSharedPrefsOnceAndTheMarkerStopsASecondRun() throws Exception {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        boolean hadData = new File("/data").exists();
        // The nanoTime suffix gives each run its own directory. The legacy files go under
        // prefs/<package> inside it.
        File root = new File("/data/misc/bridge-test-" + System.nanoTime());
        File legacy = new File(root, "prefs/" + base.getPackageName());
        assertTrue(legacy.mkdirs());
        try {
            File marker = new File(base.getNoBackupFilesDir(), "legacy-prefs-migrated");
            // Deleting any leftover marker first means the first attach really migrates instead of
            // skipping.
            marker.delete();
            Files.writeString(new File(legacy, "features.xml").toPath(), "<map />");
            new BridgeApplication().attachBaseContext(base);
            File prefs = new File(base.getDataDir(), "shared_prefs");
            assertEquals("<map />", Files.readString(new File(prefs, "features.xml").toPath()));
            assertTrue(marker.exists());

            Files.writeString(new File(legacy, "notices.xml").toPath(), "<map />");
            new BridgeApplication().attachBaseContext(base);
            // notices.xml was added after the marker existed. Its absence shows that the marker
            // stops a second migration.
            assertFalse(new File(prefs, "notices.xml").exists());
        } finally {
            // If /data already existed, only this run's directory is removed. Otherwise the whole
            // /data tree that mkdirs created is removed.
            new ProcessBuilder("rm", "-rf", hadData ? root.getPath() : "/data").start().waitFor();
        }
    }
}
