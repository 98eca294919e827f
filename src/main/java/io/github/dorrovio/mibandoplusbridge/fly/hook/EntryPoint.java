/*
 * Starts the module in each scoped app. onModuleLoaded keeps the framework handle and the process
 * name. For packages EnvironmentTargets knows, onPackageLoaded wraps Application.onCreate so that
 * started runs after the host's own code. started reports, then installs the hooks matching the
 * package name; a throw from any install ends that app's setup with one INIT_FAILED report. Report
 * failures are only logged, so they do not reach the host.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.integration.ModuleStatusProvider;
import io.github.dorrovio.mibandoplusbridge.fly.service.EnvironmentTargets;

import io.github.libxposed.api.XposedModule;

/**
 * The module's entry class (META-INF/xposed/java_init.list). In each scoped app it waits for the
 * host's Application.onCreate, then reports LOADED to the app's ModuleStatusProvider, installs the
 * hooks of that app and reports INITIALIZED, or INIT_FAILED with the error.
 */
public final class EntryPoint extends XposedModule {
    /**
     * The module's own package, looked up in each host so every report carries the installed
     * module version.
     */
    static final String MODULE = "io.github.dorrovio.mibandoplusbridge.fly";
    private String process = "";

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        HookRuntime.framework = this;
        // Kept for every report from this process, since each receipt names the process the module
        // loaded into.
        process = param.getProcessName();
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        String packageName = param.getPackageName();
        if (!EnvironmentTargets.isKnown(packageName)) return;
        ClassLoader loader = param.getDefaultClassLoader();
        try {
            hook(Application.class.getDeclaredMethod("onCreate")).intercept(chain -> {
                // The original onCreate runs first, so the host application is set up before hooks
                // are installed against its class loader.
                Object result = chain.proceed(chain.getArgs().toArray());
                started((Context) chain.getThisObject(), packageName, loader);
                return result;
            });
        } catch (NoSuchMethodException e) {
            HookRuntime.write(Log.ERROR, "MODULE_START_UNAVAILABLE " + packageName, e);
        }
    }

    private void started(Context app, String packageName, ClassLoader loader) {
        // Set before any install, because the hooks read these contexts once they fire.
        OHealthDeviceHook.hostContext = app;
        DexAnchors.app = app;
        report(app, packageName, "LOADED", "");
        try {
            // com.heytap.health gets the device hooks and then the health import hooks; an
            // exception in the first skips the second.
            if ("com.heytap.health".equals(packageName)) OHealthDeviceHook.install(loader);
            if ("com.heytap.health".equals(packageName)) OHealthHealthImportHook.install(loader, app);
            if ("com.heytap.mydevices".equals(packageName)) OHealthDeviceHook.installSpace(loader);
            if ("com.coloros.alarmclock".equals(packageName)) ClockAlarmHook.install(loader);
            report(app, packageName, "INITIALIZED", "");
        } catch (Throwable t) {
            HookRuntime.write(Log.ERROR, "MODULE_INIT_FAILED " + packageName, t);
            report(app, packageName, "INIT_FAILED", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private void report(Context app, String packageName, String state, String error) {
        Bundle extras = new Bundle();
        extras.putString("package", packageName);
        extras.putString("process", process);
        extras.putString("state", state);
        extras.putString("error", error);
        try {
            // A missing module package or a package manager error leaves the version empty rather
            // than dropping the report.
            extras.putString("version", app.getPackageManager().getPackageInfo(MODULE, 0).versionName);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            extras.putString("version", "");
        }
        try {
            app.getContentResolver().call(ModuleStatusProvider.URI, "report", null, extras);
            HookRuntime.log("MODULE_" + state + " " + packageName);
        } catch (RuntimeException e) {
            // A failed delivery is logged as a warning and otherwise ignored, so hooks already
            // installed stay in place.
            HookRuntime.write(Log.WARN, "MODULE_REPORT_FAILED " + state, e);
        }
    }
}
