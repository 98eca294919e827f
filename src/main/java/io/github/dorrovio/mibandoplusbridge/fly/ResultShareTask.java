/*
 * Runs one of three main-thread follow-ups selected by kind, reading its inputs from the untyped
 * fields f$0 to f$2, whose meaning depends on kind. Kinds 2 and 3 finish a device-log pull on
 * DeviceLogActivity: both first reset the pull UI through pullEnded, then set lastBundle and show
 * the share control. Kind 2 also opens sharing at once. Kind 5 shares a debug export from
 * MainActivity, and any other kind does nothing.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.content.Intent;
import android.view.View;

import io.github.dorrovio.mibandoplusbridge.fly.data.DeviceLogPublisher;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive$Result;
import io.github.dorrovio.mibandoplusbridge.fly.service.WeatherSync;

/** Merged Runnable: kind picks the task, f$0..f$2 are its inputs. */
public final class ResultShareTask implements Runnable {
    public final byte kind;
    /**
     * Each kind casts these fields to its own types, so a mismatched kind and inputs throws
     * ClassCastException in run().
     */
    public Object f$0;
    public Object f$1;
    public Object f$2;

    public ResultShareTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2 -> {
                // The pulled log is in Downloads: the screen offers it for sharing at once.
                DeviceLogActivity activity = (DeviceLogActivity) f$0;
                DeviceLogPublisher.Result publication = (DeviceLogPublisher.Result) f$1;
                XiaomiMassReceive$Result received = (XiaomiMassReceive$Result) f$2;
                pullEnded(activity);
                // The published browse file is preferred; when it is null, the raw received file
                // is shared instead.
                activity.lastBundle = publication.browseFile != null ? publication.browseFile : received.file;
                activity.share.setVisibility(View.VISIBLE);
                activity.status.setText("已保存到 " + publication.directory + "，展开 "
                        + publication.extractedFiles + " 个文件。");
                // Share is called only after lastBundle is set, so it receives the same file the
                // share button will reuse.
                activity.share(activity.lastBundle);
            }
            case 3 -> {
                // Publishing failed: the raw file in the cache can still be shared.
                DeviceLogActivity activity = (DeviceLogActivity) f$0;
                XiaomiMassReceive$Result received = (XiaomiMassReceive$Result) f$1;
                Exception error = (Exception) f$2;
                pullEnded(activity);
                activity.lastBundle = received.file;
                activity.share.setVisibility(View.VISIBLE);
                // Unlike kind 2, sharing is not started here; the user can still tap share for the
                // raw file.
                activity.status.setText("保存失败：" + WeatherSync.code(error));
            }
            case 5 -> {
                // The debug export: QQ when it is installed, else the system's chooser.
                MainActivity activity = (MainActivity) f$0;
                // f$1 is started directly when that package is installed; otherwise f$2 is wrapped
                // in a chooser.
                if (HostIdentity.installed(activity, "com.tencent.mobileqq")) activity.startActivity((Intent) f$1);
                else activity.startActivity(Intent.createChooser((Intent) f$2, "分享调试日志"));
            }
            default -> {
            }
        }
    }

    /**
     * Dismisses the modal, clears pulling, restores the button label and refreshes the device, in
     * that order, for both success and failure.
     */
    private static void pullEnded(DeviceLogActivity activity) {
        activity.dismissProgressModal();
        activity.pulling = false;
        activity.pull.setText("开始拉取");
        activity.refreshDevice();
    }
}
