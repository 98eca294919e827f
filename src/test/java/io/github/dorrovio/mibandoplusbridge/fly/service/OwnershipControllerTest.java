/*
 * Checks OwnershipController against a shell the test can also query: takeOver must set the stored
 * ownership mode to NATIVE and suspend com.mi.health, and handBack must restore OFFICIAL and
 * unsuspend it. Every test starts with the package unsuspended. One test holds a native session
 * open from another thread to show that handBack blocks until the session ends. Another checks
 * execute's output limit, exit codes and timeout, and the last reruns WithoutSuOwnershipCase in a
 * child JVM with no su on its PATH.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.app.Application;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Ownership through the stand-in root shell (stubs/bin first on the PATH, as Surefire sets it). */
@RunWith(RobolectricTestRunner.class)
public class OwnershipControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Asks the stand-in package manager directly, as a shell on the phone would. */
    private static String pm(String... args) throws Exception {
        // Puts pm before the arguments, so pm("dump", "com.mi.health") runs pm dump com.mi.health
        // as found on the PATH.
        String[] command = new String[args.length + 1];
        command[0] = "pm";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output, stderr included, is read in full before waitFor so the pipe never fills; the
        // exit code is ignored and callers only search the text.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    private String mode() {
        // A prefs file with no stored mode reads as OFFICIAL, the same as after a handBack.
        return LocalPrefs.open(app, "ownership").getString("mode", "OFFICIAL");
    }

    @Before
    public void miHealthRunsAtStart() throws Exception {
        pm("unsuspend", "com.mi.health");
    }

    @Test
    public void takeOverPausesMiHealthAndHandBackResumesIt() throws Exception {
        assertTrue(OwnershipController.probeRoot());
        OwnershipController owner = new OwnershipController(app);
        owner.takeOver();
        assertEquals("NATIVE", mode());
        assertTrue(pm("dump", "com.mi.health").contains("suspended=true"));
        // A new instance is asked, so nativeReady must rest on state shared beyond owner's own
        // fields.
        assertTrue(new OwnershipController(app).nativeReady());

        owner.handBack();
        assertEquals("OFFICIAL", mode());
        assertTrue(pm("dump", "com.mi.health").contains("suspended=false"));
        assertFalse(new OwnershipController(app).nativeReady());
    }

    @Test
    public void handBackWaitsForTheOpenNativeSession() throws Exception {
        OwnershipController owner = new OwnershipController(app);
        owner.takeOver();
        // The session is opened statically, not on owner, yet handBack on owner must still see it.
        OwnershipController.beginNativeSession();
        Thread back = new Thread(() -> {
            try {
                owner.handBack();
            } catch (OwnershipController.Failure failure) {
                throw new AssertionError(failure);
            }
        });
        back.start();
        // Still alive after 700 ms with the mode still NATIVE shows that handBack is waiting on
        // the open session, not failing or switching early.
        back.join(700);
        assertTrue(back.isAlive());
        assertEquals("NATIVE", mode());
        OwnershipController.endNativeSession();
        back.join(10_000);
        assertFalse(back.isAlive());
        assertEquals("OFFICIAL", mode());
        assertTrue(pm("dump", "com.mi.health").contains("suspended=false"));
    }

    @Test
    public void executeKeepsOutputToItsLimitAndFailsOnExitCodeAndTimeout() throws Exception {
        // A limit of 4 keeps the first four characters of the echo, 0123.
        assertEquals("0123", OwnershipController.execute("echo 0123456789", 8, 4));
        assertEquals("ROOT_EXIT_3",
                assertThrows(OwnershipController.Failure.class,
                        () -> OwnershipController.execute("exit 3", 8, 4096)).code);
        // With 1 as the second argument against 8 above, sleep 6 must end as ROOT_TIMEOUT well
        // before its six seconds; 4 s is the bound allowed.
        long start = System.nanoTime();
        assertEquals("ROOT_TIMEOUT",
                assertThrows(OwnershipController.Failure.class,
                        () -> OwnershipController.execute("sleep 6", 1, 4096)).code);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(4));
    }

    /**
     * A JVM's own PATH can't change, so the case without su runs {@link WithoutSuOwnershipCase} in a
     * second JVM whose PATH holds no su.
     */
    @Test
    public void withoutSuOnThePathThereIsNoRootAndOwnershipStaysOfficial() throws Exception {
        // This empty directory is the child's whole PATH, so no su resolves there.
        File empty = new File("target/no-su");
        empty.mkdirs();
        // The child does not inherit this JVM's options, so the heap size and Robolectric flags
        // are passed explicitly.
        ProcessBuilder builder = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xmx1g", "-Drobolectric.usePreinstrumentedJars=false",
                "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"),
                JUnitCore.class.getName(), WithoutSuOwnershipCase.class.getName()).redirectErrorStream(true);
        builder.environment().put("PATH", empty.getAbsolutePath());
        Process child = builder.start();
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(child.waitFor(5, TimeUnit.MINUTES));
        // The child's output is the assertion message, so its JUnit report shows when one of its
        // tests fails; exit value 0 means all of them passed.
        assertEquals(output, 0, child.exitValue());
    }
}
