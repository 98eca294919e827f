/*
 * Pairs an installed flag with the processes observed for one target.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import java.util.List;

public final class LsposedEnvironment$TargetStatus {
    public boolean installed;
    public List<LsposedEnvironment$ProcessStatus> processes;
}
