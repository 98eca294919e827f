package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.app.Application;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/**
 * Runs only in the second JVM that {@link OwnershipControllerTest} starts with no su on its PATH; its
 * name keeps Surefire from picking it up itself.
 */
@RunWith(RobolectricTestRunner.class)
public class WithoutSuOwnershipCase {
    @Test
    public void noRootAndTakeOverFails() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(OwnershipController.probeRoot());
        OwnershipController owner = new OwnershipController(app);
        assertThrows(OwnershipController.Failure.class, owner::takeOver);
        assertEquals("OFFICIAL", LocalPrefs.open(app, "ownership").getString("mode", "OFFICIAL"));
        assertFalse(owner.nativeReady());
    }
}
