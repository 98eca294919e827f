/*
 * Rejection policy for the worker executors: a task refused while the executor still runs raises
 * RejectedExecutionException naming it, and one refused after shutdown is silently dropped.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook.xposed;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

final class RejectedTaskHandler implements RejectedExecutionHandler {
	private String name;

	RejectedTaskHandler(String name) {
		this.name = name;
	}

	@Override
	public final void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
		if (!executor.isShutdown()) {
			throw new RejectedExecutionException("Task " + task + " rejected from " + name);
		}
	}
}
