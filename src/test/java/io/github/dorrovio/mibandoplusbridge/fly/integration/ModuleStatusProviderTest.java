/*
 * Checks that the status provider's report call stores a receipt when the calling uid owns a
 * scoped host package, and refuses any other uid with a SecurityException.
 */
package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.app.Application;
import android.os.Bundle;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.data.ModuleReceiptStore;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModuleStatusProviderTest {
    @Test
    public void reportFromAScopedUidIsStoredAndOneFromAnyOtherUidIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // Uid 10123 is mapped to the host package, and making it the calling uid lets the provider
        // trace the report to that package.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.heytap.health");
        Bundle extras = new Bundle();
        extras.putString("process", "com.heytap.health:remote");
        extras.putString("state", "LOADED");
        extras.putString("version", "1.4");
        ShadowBinder.setCallingUid(10123);
        Bundle result = app.getContentResolver().call(ModuleStatusProvider.URI, "report", null, extras);
        assertEquals("OK", result.getString("status"));

        // The receipt pairs the package resolved from the uid with the process, state and version
        // taken from the extras.
        List<ModuleReceiptStore.Receipt> receipts =
                MacIds.parseList(LocalPrefs.open(app, "module-receipts").getString("receipts", ""));
        assertEquals(1, receipts.size());
        assertEquals("com.heytap.health", receipts.get(0).packageName);
        assertEquals("com.heytap.health:remote", receipts.get(0).processName);
        assertEquals("LOADED", receipts.get(0).state);
        assertEquals("1.4", receipts.get(0).moduleVersion);

        // The extras name a process but no package, so the package comes only from the uid. The
        // same extras from an unmapped uid are refused with STATUS_CALLER_NOT_TARGET.
        ShadowBinder.setCallingUid(10999);
        SecurityException refused = assertThrows(SecurityException.class,
                () -> app.getContentResolver().call(ModuleStatusProvider.URI, "report", null, extras));
        assertEquals("STATUS_CALLER_NOT_TARGET", refused.getMessage());
    }
}
