/*
 * Holds process-wide static state for a hook module: a deque of cleanup tasks, a keyed map of
 * carried objects, a lazily created main-thread Handler, and the logging sink. Each resource
 * helper (observe, receive, thread, worker, main) starts its resource and then calls track to push
 * a cleanup that undoes it, with the newest cleanup at the head of the deque. Once closed is true,
 * track runs a new cleanup at once instead of storing it, and main hands out a RetiredHandler that
 * drops posted work. write sends each message to Logcat and, when framework is set, also to the
 * framework log.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook.xposed;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import io.github.dorrovio.mibandoplusbridge.fly.hook.EntryPoint;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/// 托管资源、异步执行与日志的运行期工具。
public abstract class HookRuntime {
	/// 模块框架；为 null 时只写 Logcat。
	public static volatile EntryPoint framework;
	/// 已登记的清理任务（栈）。
	public static final ArrayDeque cleanups = new ArrayDeque();
	/// 按键保存的携带对象。
	public static final HashMap carried = new HashMap();
	/// 关闭后新登记的清理任务立即执行。
	public static boolean closed;
	/// 惰性创建的主线程 Handler。
	public static Handler main;
	/// 关闭后返回的 Handler，丢弃所有投递的消息。
	public static RetiredHandler retired;

	/// value 为 null 时移除 key。
	public static synchronized void carry(Object value, String key) {
		// A null value means removal, so carried never maps a key to null; the method locks the
		// class, the same lock that track and main use.
		if (value == null) {
			carried.remove(key);
		} else {
			carried.put(key, value);
		}
	}

	/// 以 INFO 级别写日志。
	public static void log(String message) {
		write(Log.INFO, message, null);
	}

	/// 关闭后返回不投递消息的 Handler。
	public static synchronized Handler main() {
		// After closing, the same RetiredHandler is reused for later calls. Its sendMessageAtTime
		// returns false, so a post made after shutdown never runs on the main looper.
		if (closed) {
			if (retired == null) {
				retired = new RetiredHandler(Looper.getMainLooper());
			}
			return retired;
		}
		if (main == null) {
			main = new Handler(Looper.getMainLooper());
			// The cleanup captures this local so it clears callbacks on this exact instance. It is
			// registered only once, because main is created only once while open. The nested track
			// re-enters the class lock, which Java monitors allow.
			Handler h = main;
			track(() -> {
				h.removeCallbacksAndMessages(null);
			});
		}
		return main;
	}

	/// 注册 ContentObserver 并登记注销。
	public static void observe(ContentResolver resolver, Uri uri, boolean notifyForDescendants, ContentObserver observer) {
		resolver.registerContentObserver(uri, notifyForDescendants, observer);
		track(() -> {
			resolver.unregisterContentObserver(observer);
		});
	}

	/// 在主线程注册广播接收器。
	public static void receive(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission) {
		// If closed is already set, main returns the retired handler and this post is dropped, so
		// nothing is registered. Otherwise the unregister cleanup is tracked only after
		// registerReceiver returns, so it never targets a receiver that was not registered.
		main().post(() -> {
			context.registerReceiver(receiver, filter, permission, null);
			track(() -> {
				context.unregisterReceiver(receiver);
			});
		});
	}

	/// 启动 HandlerThread 并登记退出。
	public static HandlerThread thread(String name) {
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		// quitSafely lets messages that are already due finish before the looper stops.
		track(() -> {
			thread.quitSafely();
		});
		return thread;
	}

	/// 已关闭时直接执行清理任务，否则压入栈中。
	public static void track(Runnable cleanup) {
		// Only the check and the push hold the lock. When already closed, the cleanup runs outside
		// the lock and its exception is logged as a warning instead of being thrown back to the
		// caller.
		synchronized (HookRuntime.class) {
			if (!closed) {
				cleanups.push(cleanup);
				return;
			}
		}
		try {
			cleanup.run();
		} catch (Throwable t) {
			write(Log.WARN, "HOT_RELOAD_LATE_CLEANUP_FAILED", t);
		}
	}

	/// 单线程执行器；pendingCapacity > 0 时队列有界。
	public static ThreadPoolExecutor worker(String name, int pendingCapacity) {
		// A pendingCapacity of 0 or less gives an unbounded queue. With 8, up to 8 tasks wait; a
		// ninth submission while the single thread is busy goes to RejectedTaskHandler.
		BlockingQueue queue = pendingCapacity > 0
				? new ArrayBlockingQueue(pendingCapacity)
				: new LinkedBlockingQueue();
		ThreadPoolExecutor executor = new ThreadPoolExecutor(
				1,
				1,
				0,
				TimeUnit.MILLISECONDS,
				queue,
				runnable -> new Thread(runnable, name),
				new RejectedTaskHandler(name));
		// shutdownNow interrupts the running task and drops queued ones; later submissions reach
		// RejectedTaskHandler, which stays silent once the executor is shut down.
		track(() -> {
			executor.shutdownNow();
		});
		return executor;
	}

	/// 同时写 Logcat 与框架日志，日志本身的异常被忽略。
	public static void write(int level, String message, Throwable error) {
		try {
			// A stack trace, when present, is appended on its own line after the message, and both
			// sinks use the tag OplusBandBridge.
			Log.println(level, "OplusBandBridge", error == null ? message : message + "\n" + Log.getStackTraceString(error));
		} catch (RuntimeException ignored) {
		}
		// The volatile field is read once into a local, so the null check and the call see the
		// same value.
		EntryPoint xposed = framework;
		if (xposed == null) {
			return;
		}
		try {
			if (error == null) {
				xposed.log(level, "OplusBandBridge", message);
			} else {
				xposed.log(level, "OplusBandBridge", message, error);
			}
		} catch (RuntimeException ignored) {
		}
	}

	/// 可抛出 ClassNotFoundException 的任务。
	public interface ThrowingRunnable {
		void run() throws ClassNotFoundException;
	}
}
