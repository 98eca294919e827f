/*
 * Holds one process's name and its raw state string, summarized elsewhere.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

public final class LsposedEnvironment$ProcessStatus {
    public String processName;
    public String state;
}
