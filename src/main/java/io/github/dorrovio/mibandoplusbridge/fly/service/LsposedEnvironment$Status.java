/*
 * Counts how many targets look loaded. Each target's processes are first reduced to a single
 * state, and the target is then counted only when that state shows code ran.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.util.List;

public final class LsposedEnvironment$Status {
    public int moduleState;
    public boolean initFailed;
    public List<LsposedEnvironment$TargetStatus> targets;

    public final int loadedTargetCount() {
        int loaded = 0;
        // The targets list must not be null. Any process with a null state makes the string switch
        // throw NullPointerException.
        for (LsposedEnvironment$TargetStatus target : this.targets) {
            // 由安装状态和各进程状态汇总出目标状态
            String state;
            if (!target.installed) {
                state = "NOT_INSTALLED";
            } else if (target.processes == null || target.processes.isEmpty()) {
                state = "NOT_SEEN";
            } else {
                boolean loadedSeen = false;
                boolean initialized = false;
                boolean initFailed = false;
                boolean stale = false;
                for (LsposedEnvironment$ProcessStatus process : target.processes) {
                    switch (process.state) {
                        case "LOADED" -> loadedSeen = true;
                        case "INITIALIZED" -> initialized = true;
                        case "INIT_FAILED" -> initFailed = true;
                        case "STALE" -> stale = true;
                        // Unknown state strings are ignored, so a list made only of them ends as
                        // NOT_SEEN.
                        default -> {
                        }
                    }
                }

                // Precedence runs INITIALIZED over INIT_FAILED over LOADED over STALE. For
                // example, states INITIALIZED and INIT_FAILED give PARTIAL, while STALE plus
                // LOADED gives LOADED.
                if (initialized && initFailed) {
                    state = "PARTIAL";
                } else if (initialized) {
                    state = "INITIALIZED";
                } else if (initFailed) {
                    state = "INIT_FAILED";
                } else if (loadedSeen) {
                    state = "LOADED";
                } else if (stale) {
                    state = "STALE";
                } else {
                    state = "NOT_SEEN";
                }
            }

            // INIT_FAILED, STALE, NOT_SEEN and NOT_INSTALLED are never counted. A target whose
            // only state is INIT_FAILED adds nothing.
            if ("INITIALIZED".equals(state)
                    || "LOADED".equals(state)
                    || "PARTIAL".equals(state)) {
                loaded++;
            }
        }
        return loaded;
    }
}
