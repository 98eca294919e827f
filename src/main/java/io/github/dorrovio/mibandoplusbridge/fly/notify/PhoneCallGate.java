/*
 * Tracks the state of each phone line, folds them into one gate phase and sends that phase to the
 * band through NotifyFlow whenever it changes. apply rebuilds the per-line map from a snapshot but
 * does not send; reconcile computes the gate phase and sends it, and setEnabled calls it when
 * disabling. Every send increments revision, so a CompletionCallback from an earlier send no
 * longer matches.
 */
package io.github.dorrovio.mibandoplusbridge.fly.notify;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;

import java.util.HashMap;

import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyFlow;

public final class PhoneCallGate {

	public enum State {IDLE, RINGING, OFFHOOK}

	public static final class Line {
		public int phase = P_NONE;
	}

	// Phases of a single line and of the gate as a whole.
	private static final int P_NONE = 1;
	private static final int P_RING = 2;
	private static final int P_CALL = 3;
	private static final int P_END = 4;

	public HashMap<Integer, Line> lines = new HashMap<>();
	public boolean enabled;
	public boolean connected;
	public int phase = P_NONE;
	public long revision;
	public NotifyFlow sender;

	public final synchronized void setEnabled(boolean enabled) {
		if (this.enabled == enabled) return;
		this.enabled = enabled;
		if (!enabled) {
			lines.clear();
			reconcile();
		}
	}

	/**
	 * Lines absent from the snapshot are dropped, because the map is replaced rather than merged.
	 */
	public final void apply(HashMap<Integer, State> snapshot) {
		var changed = new HashMap<Integer, Line>();
		for (var entry : snapshot.entrySet()) {
			var old = lines.get(entry.getKey());
			var line = new Line();
			var fromPhase = old == null ? P_NONE : old.phase;
			line.phase = transition(fromPhase, entry.getValue(), old == null);
			changed.put(entry.getKey(), line);
		}
		lines.clear();
		lines.putAll(changed);
	}

	/**
	 * A line first seen OFFHOOK gets P_CALL; a known line moving from P_NONE to OFFHOOK gets
	 * P_END; a ringing line that goes OFFHOOK becomes P_CALL.
	 */
	public static int transition(int from, State state, boolean created) {
		return switch (state) {
			case IDLE -> P_NONE;
			case RINGING -> P_RING;
			case OFFHOOK -> switch (from) {
				case P_NONE -> created ? P_CALL : P_END;
				case P_RING, P_CALL -> P_CALL;
				case P_END -> P_END;
				default -> throw new IncompatibleClassChangeError();
			};
		};
	}

	public final void reconcile() {
		var sender = this.sender;
		int desired;
		if (!enabled || !connected) {
			desired = P_NONE;
		} else {
			var ringing = false;
			var active = false;
			var ended = false;
			for (var line : lines.values()) {
				switch (line.phase) {
					case P_RING -> ringing = true;
					case P_CALL -> active = true;
					case P_END -> ended = true;
				}
			}
			// Ringing outranks an active call, which outranks an ended one; one RING line plus one
			// CALL line yields P_RING.
			desired = ringing ? P_RING : active ? P_CALL : ended ? P_END : P_NONE;
		}
		if (desired != phase) {
			// Unsent commands are cancelled only when leaving a phase other than P_NONE.
			if (phase != P_NONE) {
				// Drop commands of the previous phase that have not been sent yet.
				var service = BandLiveService.instance;
				LiveCommandQueue queue = service == null ? null : service.commands;
				if (queue != null) {
					new IllegalStateException("CALL_CANCELLED");
					queue.cancelUnsent(true);
				}
			}
			phase = desired;
			// The revision is bumped before sending so completions of earlier sends see a
			// mismatch.
			var generation = ++revision;
			try {
				var stage = sender.send(desired);
				var callback = new CompletionCallback((byte) 0);
				callback.target = this;
				callback.token = generation;
				stage.whenComplete(callback);
			} catch (RuntimeException e) {
			}
		}
	}
}
