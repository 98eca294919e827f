package io.github.dorrovio.mibandoplusbridge.fly.hook.xposed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/// 丢弃所有投递的消息。
final class RetiredHandler extends Handler {

	RetiredHandler(Looper looper) {
		super(looper);
	}

	/**
	 * post and sendMessage, with or without delay, reach this method, so they all report failure
	 * and enqueue nothing.
	 */
	@Override
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		return false;
	}

	/**
	 * The front-of-queue methods are final and enqueue without reaching sendMessageAtTime, so
	 * anything that still arrives here is dropped.
	 */
	@Override
	public void dispatchMessage(Message msg) {
	}
}
