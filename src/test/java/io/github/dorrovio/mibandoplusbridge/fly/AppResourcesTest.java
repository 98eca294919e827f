/*
 * Checks that the process starts from the manifest: the package name, the app_name string and the
 * application theme. It then checks that Theme_Bridge, once applied, resolves the Material
 * colorPrimary attribute.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.app.Application;
import android.content.res.TypedArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void processStartsFromTheManifestWithItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("io.github.dorrovio.mibandoplusbridge.fly", app.getPackageName());
        assertEquals("Miband OPlusBridge", app.getString(R.string.app_name));
        assertEquals(R.style.Theme_Bridge, app.getApplicationInfo().theme);
        // The theme is set first so that obtainStyledAttributes resolves against Theme_Bridge. The
        // TypedArray is recycled once it has been read.
        app.setTheme(R.style.Theme_Bridge);
        TypedArray a = app.obtainStyledAttributes(new int[] {com.google.android.material.R.attr.colorPrimary});
        assertTrue("the Material theme's colorPrimary resolves", a.hasValue(0));
        a.recycle();
    }
}
