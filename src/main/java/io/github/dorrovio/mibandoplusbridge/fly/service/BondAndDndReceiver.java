/*
 * One receiver class that serves two roles, chosen by classId. In the Bluetooth role, it logs bond
 * and adapter changes. A bond change on the registered band's address wakes the service's retry
 * wait, and reaching the bonded state also resets the recovery counters. Adapter shutdown closes
 * the live client and marks the session closed, and adapter power-on wakes the retry wait. In the
 * other role, it only forwards interruption filter changes to syncDnd.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;

public final class BondAndDndReceiver extends BroadcastReceiver {

	// 0: Bluetooth bond/adapter changes, otherwise: interruption filter changes
	public final byte classId;
	public final BandLiveService owner;

	public BondAndDndReceiver(BandLiveService service, byte classId) {
		this.classId = classId;
		this.owner = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		switch (this.classId) {
			case 0:
				onBluetoothChanged(context, intent);
				return;
			default:
				if ("android.app.action.INTERRUPTION_FILTER_CHANGED".equals(intent.getAction())) {
					this.owner.syncDnd();
				}
				return;
		}
	}

	private void onBluetoothChanged(Context context, Intent intent) {
		if (intent != null) {
			if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(intent.getAction())) {
				BandLiveService service = this.owner;
				// Integer.MIN_VALUE marks a missing extra, and it is logged with the "other"
				// label.
				int state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
				int previous = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", Integer.MIN_VALUE);
				int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);
				BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE", BluetoothDevice.class);
				// This stays "unknown" when the intent has no device or the address lookup throws;
				// otherwise it is "true" or "false".
				String ours = "unknown";
				if (device != null) {
					try {
						ours = String.valueOf(new BandStateRepository(context).matchesAddress(device.getAddress()));
					} catch (RuntimeException e) {
					}
				}
				String label = "other";
				StringBuilder stringBuilder = new StringBuilder("bond changed state=");
				stringBuilder.append(state);
				stringBuilder.append("/");
				// No default case is needed here because label still holds its initial "other".
				switch (state) {
					case BluetoothDevice.BOND_NONE:
						label = "none";
						break;
					case BluetoothDevice.BOND_BONDING:
						label = "bonding";
						break;
					case BluetoothDevice.BOND_BONDED:
						label = "bonded";
						break;
				}
				stringBuilder.append(label);
				stringBuilder.append(" prev=");
				stringBuilder.append(previous);
				stringBuilder.append("/");
				switch (previous) {
					case BluetoothDevice.BOND_NONE:
						label = "none";
						break;
					case BluetoothDevice.BOND_BONDING:
						label = "bonding";
						break;
					case BluetoothDevice.BOND_BONDED:
						label = "bonded";
						break;
					// label already holds the first state's text, so the default must reset it to
					// "other".
					default:
						label = "other";
						break;
				}
				stringBuilder.append(label);
				stringBuilder.append(" reason=");
				stringBuilder.append(reason);
				stringBuilder.append("/");
				stringBuilder.append(BandLiveService.bondReason(reason));
				stringBuilder.append(" ours=");
				stringBuilder.append(ours);
				MacIds.line(context, stringBuilder.toString());
				if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED) {
					MacIds.line(context, new StringBuilder("bond lost reason=").append(BandLiveService.bondReason(reason)).append(" ours=").append(ours).toString());
				}
				// Only a confirmed match with the registered band triggers recovery.
				if ("true".equals(ours)) {
					boolean retry = false;
					synchronized (service.bondRecovery) {
						BondRecovery bondRecovery = service.bondRecovery;
						if (state == BluetoothDevice.BOND_BONDED) {
							// A completed bond clears the ask count and sets lastAskMs to
							// Long.MIN_VALUE.
							bondRecovery.asks = 0;
							bondRecovery.lastAskMs = Long.MIN_VALUE;
							retry = true;
						} else if (state == BluetoothDevice.BOND_NONE) {
							retry = true;
						}
					}
					// The retry wake-up runs after the bondRecovery lock is released, so the two
					// locks are never held together.
					if (retry) {
						synchronized (service.stopLock) {
							// Sets the flag and calls notifyAll under stopLock, so a thread
							// waiting on stopLock sees the flag when it wakes.
							service.retryNow = true;
							service.stopLock.notifyAll();
						}
					}
				}
			} else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
				int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
				String label = "other";
				StringBuilder stringBuilder = new StringBuilder("bt adapter state=");
				stringBuilder.append(adapterState);
				stringBuilder.append("/");
				switch (adapterState) {
					case BluetoothAdapter.STATE_OFF:
						label = "off";
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						label = "turning-on";
						break;
					case BluetoothAdapter.STATE_ON:
						label = "on";
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						label = "turning-off";
						break;
				}
				stringBuilder.append(label);
				MacIds.line(context, stringBuilder.toString());
				// Both turning-off and off drop the connection, so cleanup can start before the
				// adapter is fully off.
				if (adapterState == BluetoothAdapter.STATE_OFF || adapterState == BluetoothAdapter.STATE_TURNING_OFF) {
					SppDiagnosticClient client = this.owner.client;
					if (client != null) {
						client.close();
					}
					try {
						new BandStateRepository(context).markSessionClosed();
					} catch (RuntimeException e) {
					}
				} else if (adapterState == BluetoothAdapter.STATE_ON) {
					synchronized (this.owner.stopLock) {
						this.owner.retryNow = true;
						this.owner.stopLock.notifyAll();
					}
				}
			}
		}
	}
}
