package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.content.Intent;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XC_MethodHook;

/** Merged hook, chosen by classId. 1: a device tab row's click opens page nativePage for our band. */
public final class DeviceRowClickHook extends XC_MethodHook {
    public final byte classId;
    public String nativePage;

    public DeviceRowClickHook(byte classId) {
        this.classId = classId;
    }

    @Override
    public void beforeHookedMethod(MethodHookParam param) {
        if (classId != 1 || !OHealthDeviceHook.selectedBand(param.thisObject)) return;
        Context host = OHealthDeviceHook.hostContext;
        // The host's own page takes the place of the row's action, which is skipped.
        host.startActivity(new Intent().setClassName(host.getPackageName(), nativePage)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        param.setResult(null);
    }
}
