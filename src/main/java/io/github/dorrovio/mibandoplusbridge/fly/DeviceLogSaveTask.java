/*
 * Carries a finished transfer from the main thread to storage in two steps chosen by kind. Kind 0
 * runs on main, marks the dialog complete and hands the same activity and result to the worker as
 * kind 1. Kind 1 calls DeviceLogPublisher.publish on the received file and posts a ResultShareTask
 * back to main: kind 2 with the publication, or kind 3 with the exception.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.os.Handler;
import android.widget.TextView;

import io.github.dorrovio.mibandoplusbridge.fly.data.DeviceLogPublisher;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive$Result;

import java.lang.invoke.VarHandle;

public final class DeviceLogSaveTask implements Runnable {
    private DeviceLogActivity owner;
    private XiaomiMassReceive$Result payload;
    private final byte kind;

    public DeviceLogSaveTask(byte kind) {
        this.kind = kind;
    }

    DeviceLogSaveTask bind(DeviceLogActivity activity, XiaomiMassReceive$Result result) {
        this.owner = activity;
        this.payload = result;
        // The fence orders these field writes before the task is handed to another thread by post
        // or execute.
        VarHandle.storeStoreFence();
        return this;
    }

    @Override
    public void run() {
        if (kind == 0) announceSaving();
        else publish();
    }

    private void announceSaving() {
        var activity = owner;
        var result = payload;
        // If the activity is already destroyed, the result is dropped here and nothing is
        // published.
        if (activity.isDestroyed()) return;
        if (activity.progressBar != null) activity.progressBar.setProgress(100);
        TextView progressStatus = activity.progressStatus;
        if (progressStatus != null) {
            progressStatus.setText("\u63a5\u6536\u5b8c\u6210\uff0c\u6b63\u5728\u4fdd\u5b58\u3001\u5c55\u5f00\u5e76\u751f\u6210\u53ef\u6d4f\u89c8 ZIP\u2026");
        }
        activity.status.setText("\u624b\u73af\u65e5\u5fd7\u63a5\u6536\u5b8c\u6210\uff0c\u6b63\u5728\u4fdd\u5b58\u5230\u624b\u673a\u4e0b\u8f7d\u76ee\u5f55\u2026");
        // The single-thread worker runs publishes one after another, so saves from repeated pulls
        // do not overlap.
        activity.worker.execute(new DeviceLogSaveTask((byte) 1).bind(activity, result));
    }

    private void publish() {
        var activity = owner;
        var result = payload;
        Handler main = activity.main;
        try {
            DeviceLogPublisher.Result publication = DeviceLogPublisher.publish(activity, result.file);
            var success = new ResultShareTask((byte) 2);
            success.f$0 = activity;
            success.f$1 = publication;
            success.f$2 = result;
            VarHandle.storeStoreFence();
            main.post(success);
        } catch (Exception exception) {
            var failure = new ResultShareTask((byte) 3);
            failure.f$0 = activity;
            failure.f$1 = result;
            failure.f$2 = exception;
            VarHandle.storeStoreFence();
            main.post(failure);
        }
    }
}
