package io.github.dorrovio.mibandoplusbridge.fly.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevio.coui.host.CouiActionButtonView;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.data.MiFitnessDatabase;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;

import java.io.File;
import java.lang.reflect.Field;

import lsposed.ManagerProvider;

import org.robolectric.Robolectric;

/**
 * What the host holds for the onboarding: Mi Fitness's database where the binding import reads it
 * through root, the LSPosed manager and its provider, the scoped apps; and the onboarding opened as
 * the settings row opens it, its buttons pressed as a tap runs them.
 */
public final class OnboardingHarness {
    public static final String MODEL = "band.m1";
    public static final String SKU = "m1-black";

    private OnboardingHarness() {
    }

    /** Writes Mi Fitness's devices.db: one band row per MAC with key, and the model's preview row pointing at url. */
    public static void seedMiFitness(String key, String url, String... macs) {
        File file = new File(MiFitnessDatabase.PATH);
        file.getParentFile().mkdirs();
        file.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE device(mac TEXT, did TEXT, model TEXT, sku TEXT, name TEXT, firmware TEXT, auth_key TEXT)");
            db.execSQL("CREATE TABLE product(model TEXT, sku TEXT, kind TEXT, url TEXT)");
            for (int i = 0; i < macs.length; i++) {
                ContentValues band = new ContentValues();
                band.put("mac", macs[i]);
                band.put("did", "10000" + i);
                band.put("model", MODEL);
                band.put("sku", SKU);
                band.put("name", "Band " + (i + 1));
                band.put("firmware", "1.0." + i);
                band.put("auth_key", key);
                db.insert("device", null, band);
            }
            ContentValues product = new ContentValues();
            product.put("model", MODEL);
            product.put("sku", SKU);
            product.put("kind", "preview");
            product.put("url", url);
            db.insert("product", null, product);
        }
    }

    /** Installs the packages, as the phone has them. */
    public static void install(Application app, String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** The LSPosed manager installed with its provider registered; it lists this app enabled or not. */
    public static ManagerProvider lsposed(Application app, boolean moduleEnabled) {
        install(app, "org.lsposed.manager");
        ManagerProvider provider = Robolectric.setupContentProvider(ManagerProvider.class, ManagerProvider.AUTHORITY);
        if (moduleEnabled) provider.enabled.add(app.getPackageName());
        return provider;
    }

    /** The onboarding finished once, as the app keeps it after a first start. */
    public static void finished(Application app) {
        LocalPrefs.Editor editor = LocalPrefs.open(app, "onboarding").edit();
        editor.putBoolean("finished", true);
        editor.commit();
    }

    /** The onboarding as the settings row opens it: the replay extra, from the welcome. */
    public static OnboardingActivity open(Application app) {
        Intent intent = new Intent(app, OnboardingActivity.class)
                .putExtra("io.github.dorrovio.mibandoplusbridge.fly.extra.ONBOARDING_REPLAY", true);
        return Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
    }

    /** Runs what a tap on the shown button of that label runs. */
    public static void press(Activity activity, String label) throws Exception {
        CouiActionButtonView button = find(activity.getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no button " + label);
        Field action = CouiActionButtonView.class.getDeclaredField("action");
        action.setAccessible(true);
        ((Runnable) action.get(button)).run();
    }

    /** The texts the activity shows, one a line. */
    public static String shown(View view) {
        if (view instanceof TextView label) return label.getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) all.append(shown(group.getChildAt(i)));
        }
        return all.toString();
    }

    /** Waits until the activity shows that text; returns all it shows. */
    public static String await(Activity activity, String text) {
        ServiceHarness.await(() -> shown(activity.getWindow().getDecorView()).contains(text), 20_000);
        return shown(activity.getWindow().getDecorView());
    }

    public static CouiActionButtonView find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof CouiActionButtonView button && label.equals(button.getText())) return button;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                CouiActionButtonView found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
