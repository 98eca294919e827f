package io.github.dorrovio.mibandoplusbridge.fly.hook;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XC_MethodHook;

/**
 * Merged hook, chosen by classId. 1: the host's notification sync screen (part B, #21);
 * val$isRenamed is set when the host declares showScreen.
 */
public final class OHealthSleepHook$9 extends XC_MethodHook {
    public final byte classId;
    public boolean val$isRenamed;

    public OHealthSleepHook$9(byte classId) {
        this.classId = classId;
    }
}
