/*
 * Reads the result of an ordered broadcast that asked the host to change do-not-disturb. A result
 * code of 1 counts as applied. Every result is logged, and an unapplied change is retried on the
 * shared single-thread executor with the same on value.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.lang.invoke.VarHandle;

public final class HostDndResultReceiver extends BroadcastReceiver {
	public final BandLiveService owner;
	public final boolean on;

	public HostDndResultReceiver(BandLiveService service, boolean on) {
		this.owner = service;
		this.on = on;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		boolean on = this.on;
		BandLiveService service = this.owner;
		boolean applied = getResultCode() == 1;
		MacIds.line(service, new StringBuilder("DND_FROM_BAND_HOST on=").append(on).append(" applied=").append(applied).append(" via=").append(getResultData()).toString());
		if (!applied) {
			// The host did not apply the change; hand it to the background executor
			BandLiveRunnable fallback = new BandLiveRunnable((byte) 3);
			fallback.owner = service;
			fallback.flag = on;
			// Publishes the runnable's fields before the executor thread reads them.
			VarHandle.storeStoreFence();
			HostKeepAlive.root.execute(fallback);
		}
	}
}
