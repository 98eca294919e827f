package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Who manages the band: Mi Health ({@code com.mi.health}, OFFICIAL) or this app (NATIVE). The mode is
 * kept in the store {@code ownership} under {@code mode}; Mi Health is paused and resumed through the
 * root shell.
 */
public final class OwnershipController {
    private static final String MI_HEALTH = "com.mi.health";
    private static final Object SESSIONS = new Object();
    private static int nativeSessions;

    private final Context context;
    public LocalPrefs state;

    public OwnershipController(Context context) {
        this.context = context;
        this.state = LocalPrefs.open(context, "ownership");
    }

    /** NATIVE, and the root shell still reports Mi Health paused. */
    public boolean nativeReady() {
        return "NATIVE".equals(state.getString("mode", "OFFICIAL")) && miHealthPaused();
    }

    /** Pauses Mi Health through root, then records NATIVE. */
    public void takeOver() throws Failure {
        execute("pm suspend " + MI_HEALTH, 15, 4096);
        if (!miHealthPaused()) throw new Failure("OFFICIAL_STILL_ACTIVE");
        setMode("NATIVE");
    }

    /** Waits until no native session is open, resumes Mi Health, then records OFFICIAL. */
    public void handBack() throws Failure {
        synchronized (SESSIONS) {
            try {
                while (nativeSessions > 0) SESSIONS.wait();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new Failure("INTERRUPTED");
            }
            execute("pm unsuspend " + MI_HEALTH, 15, 4096);
            setMode("OFFICIAL");
        }
    }

    /** Keeps this app off battery restriction; a failed run surfaces as a RuntimeException. */
    public void keepAwake() {
        try {
            execute("dumpsys deviceidle whitelist +" + context.getPackageName(), 8, 4096);
        } catch (Failure failure) {
            throw new IllegalStateException(failure.code, failure);
        }
    }

    private boolean miHealthPaused() {
        try {
            return execute("pm dump " + MI_HEALTH + " | grep -o 'suspended=[a-z]*'", 8, 4096)
                    .contains("suspended=true");
        } catch (Failure failure) {
            return false;
        }
    }

    private void setMode(String mode) throws Failure {
        LocalPrefs.Editor editor = state.edit();
        editor.put(mode, "mode");
        if (!editor.commit()) throw new Failure("STATE_NOT_SAVED");
        state = LocalPrefs.open(context, "ownership");
    }

    /** True when {@code su} runs commands as uid 0. */
    public static boolean probeRoot() {
        try {
            return "0".equals(execute("id -u", 8, 64).trim());
        } catch (Failure failure) {
            return false;
        }
    }

    /**
     * Runs {@code command} through {@code su -c} and returns its output (stderr included), kept to
     * {@code maxBytes}. A non-zero exit, or a run past {@code seconds}, throws.
     */
    public static String execute(String command, int seconds, int maxBytes) throws Failure {
        Process process;
        try {
            process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new Failure("ROOT_UNAVAILABLE");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream in = process.getInputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (output) {
                        output.write(buffer, 0, Math.max(0, Math.min(n, maxBytes - output.size())));
                    }
                }
            } catch (IOException ignored) {
            }
        }, "root-output");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new Failure("ROOT_TIMEOUT");
            }
            reader.join(TimeUnit.SECONDS.toMillis(1));
        } catch (InterruptedException interrupted) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new Failure("INTERRUPTED");
        }
        if (process.exitValue() != 0) throw new Failure("ROOT_EXIT_" + process.exitValue());
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    /** A band write begins that hand-back must wait for. */
    public static void beginNativeSession() {
        synchronized (SESSIONS) {
            nativeSessions++;
        }
    }

    public static void endNativeSession() {
        synchronized (SESSIONS) {
            if (nativeSessions > 0) nativeSessions--;
            SESSIONS.notifyAll();
        }
    }

    /** A failed ownership step; {@link #code} names it. */
    public static final class Failure extends Exception {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }
}
