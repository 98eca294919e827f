/*
 * Stand-in for libxposed API 101's XposedInterface (the API is not served by a registry): only the
 * members the module calls. The framework behind it here is the stand-in LSPosed host
 * (standin.lsposed.LSPosedHost).
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    /** One call of a hooked method as a hooker sees it. */
    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        List<Object> getArgs();

        /** Runs the next hooker, or the method itself, with these arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** The installed hook. */
    interface HookHandle {
    }

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);
}
