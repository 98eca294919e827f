/*
 * Adapts an XC_MethodHook callback to the libxposed Hooker interface. intercept builds a
 * MethodHookParam from the chain, runs the before hook, and calls the original unless returnEarly
 * was set. It then runs the after hook and returns param.result or rethrows param.throwable.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook.xposed;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

public final class MethodHookInterceptor implements XposedInterface.Hooker {
	/// 挂钩回调。
	private XC_MethodHook callback;

	public MethodHookInterceptor(XC_MethodHook callback) {
		this.callback = callback;
	}

	/// 依次调用 before、原方法与 after；回调抛出的异常只记日志，不影响结果。
	@Override
	public Object intercept(XposedInterface.Chain chain) {
		XC_MethodHook callback = this.callback;
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.method = chain.getExecutable();
		param.thisObject = chain.getThisObject();
		param.args = chain.getArgs().toArray();
		try {
			callback.beforeHookedMethod(param);
		} catch (Throwable t) {
			HookRuntime.write(Log.WARN, "HOOK_BEFORE_FAILED " + chain.getExecutable(), t);
			// A failing before hook counts as having done nothing, so a partial setResult cannot
			// skip the original.
			param.result = null;
			param.throwable = null;
			param.returnEarly = false;
		}
		if (!param.returnEarly) {
			try {
				// The possibly edited param.args is passed on, so argument changes made in the
				// before hook take effect.
				param.result = chain.proceed(param.args);
				param.throwable = null;
			} catch (Throwable t) {
				param.result = null;
				param.throwable = t;
			}
		}
		// These snapshots let a failing after hook be rolled back to the original outcome.
		Object result = param.result;
		Throwable throwable = param.throwable;
		try {
			callback.afterHookedMethod(param);
		} catch (Throwable t) {
			HookRuntime.write(Log.WARN, "HOOK_AFTER_FAILED " + chain.getExecutable(), t);
			param.result = result;
			param.throwable = throwable;
		}
		if (param.throwable != null) {
			// The erased generic cast rethrows any throwable unchanged, checked or not, without
			// wrapping.
			throw sneakyThrow(param.throwable);
		}
		return param.result;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
