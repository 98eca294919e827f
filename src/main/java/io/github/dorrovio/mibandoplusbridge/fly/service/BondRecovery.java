/*
 * Bond-recovery ask count and last ask time; the receiver synchronizes on this instance.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

public final class BondRecovery {
    public int asks;
    public long lastAskMs;
}
