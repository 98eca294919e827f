/*
 * Callback shape for hooks: subclasses override either no-op method, and the interceptor reads
 * back the shared MethodHookParam. Calling setResult in the before hook skips the original call.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook.xposed;

import java.lang.reflect.Executable;

public abstract class XC_MethodHook {

	public void beforeHookedMethod(MethodHookParam param) {
	}

	public void afterHookedMethod(MethodHookParam param) {
	}

	public static final class MethodHookParam {

		public Executable method;
		public Object thisObject;
		public Object[] args;
		public Object result;
		public Throwable throwable;
		public boolean returnEarly;

		public final boolean hasThrowable() {
			return throwable != null;
		}

		public final void setResult(Object result) {
			this.result = result;
			this.throwable = null;
			this.returnEarly = true;
		}
	}
}
