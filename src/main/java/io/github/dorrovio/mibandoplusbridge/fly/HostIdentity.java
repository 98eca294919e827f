package io.github.dorrovio.mibandoplusbridge.fly;

import android.content.Context;
import android.content.pm.PackageManager;

/** Which apps are installed, and which app a calling uid belongs to. */
public final class HostIdentity {
    public static boolean installed(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException missing) {
            return false;
        }
    }

    /** The uid runs the package: it is one of the packages the system lists for that uid. */
    public static boolean uidHas(int uid, Context context, String packageName) {
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages == null) return false;
        for (String name : packages) {
            if (name.equals(packageName)) return true;
        }
        return false;
    }

    /** The app's label, or "" when it isn't installed. */
    public static String label(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException missing) {
            return "";
        }
    }
}
