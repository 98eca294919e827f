/*
 * Checks, one test each, the helpers the module's hooks rest on. XposedHelpers picks among
 * overloads by pricing each argument conversion, and MethodHookInterceptor combines before and
 * after hooks with the hooked call, keeping the call's own outcome when a hook throws. HookRuntime
 * runs cleanups at once and drops posts after close, and DexAnchors lists the class names in an
 * APK's dex entries. The interceptor cases run through intercept, whose chain returns "original "
 * plus the first argument, or throws for "boom".
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.MethodHookInterceptor;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XC_MethodHook;
import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.XposedHelpers;
import io.github.libxposed.api.XposedInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.writer.builder.DexBuilder;
import org.jf.dexlib2.writer.io.MemoryDataStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the module's hooks rest on: argument matching, the interceptor's outcomes, the runtime after close, dex names. */
@RunWith(RobolectricTestRunner.class)
public class HookRulesTest {
    /**
     * Gives each test a fresh directory for the APK it writes; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each overload returns the name of its parameter type, so a call's answer shows which one was
     * chosen.
     */
    public static class Overloads {
        public String m(long value) { return "long"; }
        public String m(int value) { return "int"; }
        public String m(Number value) { return "Number"; }
        public String m(Object value) { return "Object"; }
    }

    @Test
    public void bestMatchPrefersTheCheapestConversion() throws Exception {
        assertEquals("int", XposedHelpers.callMethod(new Overloads(), "m", 7));
        assertEquals("long", XposedHelpers.callMethod(new Overloads(), "m", 7L));
        // A Double fits neither int nor long, so Number wins over Object as the closer type.
        assertEquals("Number", XposedHelpers.callMethod(new Overloads(), "m", 7.5));
        // Unboxing Integer and widening to long costs 0.2, as does Character to int; ArrayList to
        // List costs 0.25; Float.MAX_VALUE means no conversion, as for Boolean to int, Short to
        // char or a null argument type for a primitive.
        assertEquals(0.2f, XposedHelpers.cost(new Class[] {Integer.class}, new Class[] {long.class}), 1e-6);
        assertEquals(0.2f, XposedHelpers.cost(new Class[] {Character.class}, new Class[] {int.class}), 1e-6);
        assertEquals(0.25f, XposedHelpers.cost(new Class[] {ArrayList.class}, new Class[] {List.class}), 1e-6);
        assertEquals(Float.MAX_VALUE, XposedHelpers.cost(new Class[] {Boolean.class}, new Class[] {int.class}), 0);
        assertEquals(Float.MAX_VALUE, XposedHelpers.cost(new Class[] {Short.class}, new Class[] {char.class}), 0);
        assertEquals(Float.MAX_VALUE, XposedHelpers.cost(new Class[] {null}, new Class[] {int.class}), 0);
    }

    /** A call of original(args) with the interceptor as its only hooker. */
    private static Object intercept(XC_MethodHook hook, Object... args) {
        Executable original;
        try {
            // The chain needs some executable; this method itself is used.
            original = HookRulesTest.class.getDeclaredMethod("intercept", XC_MethodHook.class, Object[].class);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
        return new MethodHookInterceptor(hook).intercept(new XposedInterface.Chain() {
            public Executable getExecutable() { return original; }
            public Object getThisObject() { return null; }
            public List<Object> getArgs() { return Arrays.asList(args); }
            // The hooked call sees the arguments as the before hook left them: it returns
            // "original " plus the first, or throws for "boom".
            public Object proceed(Object[] next) {
                if ("boom".equals(next[0])) throw new IllegalStateException("boom");
                return "original " + next[0];
            }
        });
    }

    @Test
    public void theInterceptorSkipsOnAnEarlyResultAndRollsBackFailingHooks() {
        // A result set in the before hook skips the call and is returned as is.
        assertEquals("early", intercept(new XC_MethodHook() {
            public void beforeHookedMethod(MethodHookParam param) { param.setResult("early"); }
        }, "x"));
        // A before hook that fails loses its early result but keeps its argument change.
        assertEquals("original y", intercept(new XC_MethodHook() {
            public void beforeHookedMethod(MethodHookParam param) {
                param.args[0] = "y";
                param.setResult("early");
                throw new RuntimeException("before");
            }
        }, "x"));
        // A failing after hook is rolled back to the call's own outcome, a thrown one included.
        XC_MethodHook failingAfter = new XC_MethodHook() {
            public void afterHookedMethod(MethodHookParam param) {
                param.setResult("replaced");
                throw new RuntimeException("after");
            }
        };
        assertEquals("original x", intercept(failingAfter, "x"));
        IllegalStateException thrown = null;
        try {
            intercept(failingAfter, "boom");
        } catch (IllegalStateException e) {
            thrown = e;
        }
        assertEquals("boom", thrown.getMessage());
        // An after hook may replace the thrown exception with a result.
        assertEquals("recovered", intercept(new XC_MethodHook() {
            public void afterHookedMethod(MethodHookParam param) { param.setResult("recovered"); }
        }, "boom"));
    }

    @Test
    public void afterCloseCleanupsRunAtOnceAndPostsAreDropped() {
        // closed is shared static state, so the finally resets it and retired for the tests that
        // follow.
        HookRuntime.closed = true;
        try {
            boolean[] ran = new boolean[2];
            // After close, track runs the cleanup at once instead of keeping it for later.
            HookRuntime.track(() -> ran[0] = true);
            assertTrue(ran[0]);
            // post reports false and the runnable never runs, even once the main looper is idled.
            assertFalse(HookRuntime.main().post(() -> ran[1] = true));
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertFalse(ran[1]);
        } finally {
            HookRuntime.closed = false;
            HookRuntime.retired = null;
        }
    }

    private static byte[] dex(String... types) throws Exception {
        // Builds a dex image in memory with one empty public class, extending Object, per type
        // descriptor.
        DexBuilder builder = new DexBuilder(Opcodes.getDefault());
        for (String type : types) {
            builder.internClassDef(type, 1, "Ljava/lang/Object;", List.of(), null, Set.of(), List.of(), List.of());
        }
        MemoryDataStore data = new MemoryDataStore();
        builder.writeTo(data);
        return data.getData();
    }

    @Test
    public void dexClassNamesComeFromEachClassesDex() throws Exception {
        // Holds classes.dex, classes2.dex and a dex under assets; only the classesN entries are
        // expected to be read, so com.plugin.D is absent.
        File apk = folder.newFile("host.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex("Lcom/host/A;", "Lcom/host/A$Inner;"));
            zip.putNextEntry(new ZipEntry("classes2.dex"));
            zip.write(dex("Lcom/host/b/C;"));
            zip.putNextEntry(new ZipEntry("assets/plugin.dex"));
            zip.write(dex("Lcom/plugin/D;"));
        }
        List<String> names = DexAnchors.classNames(apk.getPath());
        // Names come back dotted with $ kept for inner classes; sorting makes the check
        // independent of entry order.
        names.sort(null);
        assertEquals(List.of("com.host.A", "com.host.A$Inner", "com.host.b.C"), names);
    }
}
