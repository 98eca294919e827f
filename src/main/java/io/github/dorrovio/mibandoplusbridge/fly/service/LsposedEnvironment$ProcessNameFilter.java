/*
 * Serves as an int-valued test on process status: it returns 1 when the names differ and 0 when
 * they match.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.util.function.ToIntFunction;

/// 判断条件：进程名不是目标包名。
public final class LsposedEnvironment$ProcessNameFilter implements ToIntFunction<LsposedEnvironment$ProcessStatus> {

    /**
     * Must be set before applyAsInt runs, because a null target or a null processName throws
     * NullPointerException.
     */
    public EnvironmentTargets$Target target;

    @Override
    public final int applyAsInt(LsposedEnvironment$ProcessStatus process) {
        return !process.processName.equals(this.target.packageName) ? 1 : 0;
    }
}
