package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.shadows.ShadowBinder;
import standin.lsposed.LSPosedHost;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the module's start and tests: a registered band, its picture, and a scoped app's process. */
public final class ModuleHarness {
    public static final String BAND_MAC = "C8:47:8C:12:34:56";
    public static final String OTHER_MAC = "AA:BB:CC:00:11:22";

    /** The band as the app holds it once bound: imported, registered, with a stored picture. */
    public static void registerBand(Application app) throws Exception {
        LocalPrefs.Editor band = LocalPrefs.open(app, "band-state").edit();
        band.put(BAND_MAC, "mac");
        band.put("Band 9", "name");
        band.put("band-9-id", "deviceId");
        band.putInt("dailySteps", 4321);
        band.putLong("dailyStepsAtMs", System.currentTimeMillis());
        band.commit();
        new BandStateRepository(app).registerDevice();
        File picture = new File(app.getFilesDir(), "device-image/body-1.png");
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalPrefs.Editor image = LocalPrefs.open(app, "device-image").edit();
        image.put(picture.getAbsolutePath(), "file");
        image.commit();
    }

    /** Starts the package's process in the stand-in LSPosed, its binder calls coming from a uid that owns it. */
    public static LSPosedHost start(Application app, String packageName) throws Exception {
        return LSPosedHost.start(app, packageName, (owner, uid) -> {
            shadowOf(app.getPackageManager()).setPackagesForUid(uid, owner);
            ShadowBinder.setCallingUid(uid);
        });
    }
}
