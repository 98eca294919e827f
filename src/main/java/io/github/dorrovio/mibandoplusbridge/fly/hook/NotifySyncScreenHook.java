package io.github.dorrovio.mibandoplusbridge.fly.hook;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XC_MethodHook;

/**
 * Merged hook, chosen by classId. 1: the host's notification sync screen is shown, and the
 * notification policy is pushed again; isRenamed is set when the host declares showScreen.
 */
public final class NotifySyncScreenHook extends XC_MethodHook {
    public final byte classId;
    public boolean isRenamed;

    public NotifySyncScreenHook(byte classId) {
        this.classId = classId;
    }

    @Override
    public void afterHookedMethod(MethodHookParam param) {
        if (classId != 1) return;
        OHealthDeviceHook.policyAttempts.set(0);
        OHealthDeviceHook.enqueuePolicy(OHealthDeviceHook.policyGeneration.incrementAndGet(), 500L);
    }
}
