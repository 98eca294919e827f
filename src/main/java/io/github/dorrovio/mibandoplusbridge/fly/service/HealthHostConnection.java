/*
 * Receives binding callbacks for the health host service and reports them as READY or UNAVAILABLE
 * through healthHostStatus. A dead binding is unbound and then revived. A null binding is only
 * unbound.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class HealthHostConnection implements ServiceConnection {

	public BandLiveService owner;

	@Override
	public final void onBindingDied(ComponentName componentName) {
		BandLiveService service = this.owner;
		if (service.healthBound) {
			// Unbinding only while healthBound is set avoids unbinding twice.
			service.unbindService(service.healthConnection);
			service.healthBound = false;
		}
		service.healthHostStatus("UNAVAILABLE");
		service.reviveHealth();
	}

	@Override
	public final void onNullBinding(ComponentName componentName) {
		BandLiveService service = this.owner;
		if (service.healthBound) {
			service.unbindService(service.healthConnection);
			service.healthBound = false;
		}
		service.healthHostStatus("UNAVAILABLE");
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder binder) {
		this.owner.healthHostStatus("READY");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// Here the binding stays in place, so only the status changes.
		this.owner.healthHostStatus("UNAVAILABLE");
	}
}
