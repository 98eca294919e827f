/*
 * Watches the root freeze guard's shell process. It drains the process output into the log, waits
 * for the exit code, then clears the guard's shared state under its lock. Any kind other than 1
 * does nothing.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.service.RootFreezeGuard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Work selected by kind; 1 follows the root freeze guard's shell. */
public final class BridgeScreenRunnable implements Runnable {
    public final byte kind;
    /**
     * The guard process to watch; it must be set before run for kind 1.
     */
    public Process process;
    public Context context;

    public BridgeScreenRunnable(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1 -> {
                // Logs each line the guard prints (one per thawed cgroup) until the shell ends,
                // then frees the guard so a later start may launch it again.
                Process guard = process;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(guard.getInputStream(), StandardCharsets.UTF_8))) {
                    // readLine blocks until the shell prints or closes its output; an IOException
                    // just ends the loop.
                    for (String line; (line = reader.readLine()) != null; ) {
                        MacIds.line(context, "FREEZE_GUARD " + line);
                    }
                } catch (IOException ignored) {
                }
                int exit;
                try {
                    exit = guard.waitFor();
                } catch (InterruptedException interrupted) {
                    // An interrupt restores the flag and returns without touching
                    // RootFreezeGuard's fields or logging the exit.
                    Thread.currentThread().interrupt();
                    return;
                }
                synchronized (RootFreezeGuard.LOCK) {
                    // Clears the entry only when the registered process is still this one, so a
                    // guard started in the meantime keeps its entry.
                    if (RootFreezeGuard.process == guard) {
                        RootFreezeGuard.process = null;
                        RootFreezeGuard.started = false;
                    }
                }
                MacIds.line(context, "FREEZE_GUARD ended exit=" + exit);
            }
            default -> {
            }
        }
    }
}
