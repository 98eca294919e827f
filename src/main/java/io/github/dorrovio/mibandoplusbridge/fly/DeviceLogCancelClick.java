/*
 * Handles the cancel button of the pull dialog. It detaches the registered device log receiver and
 * fails it, through the live client or directly when no client exists. It then fails every queued
 * command waiting on responseType 2 and subtype 81, and lets the queue drain.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.content.DialogInterface;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue$Work;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;

public final class DeviceLogCancelClick implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String reason = "DEVICE_LOG_CANCELLED";
        XiaomiMassReceive receiver;
        // Reading and clearing under DEVICE_LOG_LOCK means a second click finds null and returns,
        // and a new pull can register its own receiver.
        synchronized (BandLiveService.DEVICE_LOG_LOCK) {
            receiver = BandLiveService.deviceLogReceiver;
            BandLiveService.deviceLogReceiver = null;
        }
        if (receiver == null) return;
        var service = BandLiveService.instance;
        SppDiagnosticClient client = service == null ? null : service.client;
        LiveCommandQueue queue = service == null ? null : service.commands;
        if (client != null) client.cancelDeviceLogReceive(receiver, reason);
        else receiver.fail(reason);
        if (queue == null) return;
        String failure = reason.isBlank() ? "LIVE_REQUEST_CANCELLED" : reason;
        synchronized (queue.lock) {
            // fail queued commands still waiting for the device log reply
            for (int index = queue.work.size() - 1; index >= 0; index--) {
                LiveCommandQueue$Work work = queue.work.get(index);
                if (work.responseType == 2 && work.responseSubtype == 81) {
                    queue.finishLocked(work, null, new IllegalStateException(failure), true);
                }
            }
            queue.scheduleDrainLocked();
        }
    }
}
