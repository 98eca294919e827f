package com.ralbevio.coui.host;

import android.content.BroadcastReceiver;
import android.content.Context;

import android.widget.TextView;


import io.github.dorrovio.mibandoplusbridge.fly.DeviceLogActivity;
import io.github.dorrovio.mibandoplusbridge.fly.MainActivity;
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive$Progress;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.WeatherSync;

/** Merged Runnable: kind picks the task, owner and argument are its inputs. */
public final class PostedAppTask implements Runnable {
    public final byte kind;
    public Object owner;
    public Object argument;

    public PostedAppTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 28 -> {
                // Boot recovery: start the band link when it may run; the broadcast ends either way.
                Context context = (Context) owner;
                BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) argument;
                try {
                    boolean wake = BandLiveService.mayWake(context);
                    MacIds.line(context, "BOOT_RECOVERY start=" + wake);
                    if (wake) BandLiveService.start(context);
                } catch (RuntimeException failure) {
                    MacIds.line(context, "BOOT_RECOVERY failed " + failure.getClass().getSimpleName());
                } finally {
                    result.finish();
                }
            }
            case 7 -> {
                // A device-log pull failed: the screen shows its code and can pull again.
                DeviceLogActivity activity = (DeviceLogActivity) owner;
                String code = WeatherSync.code((Throwable) argument);
                MacIds.line(activity, "DEVICE_LOG_EXPORT failed " + code);
                activity.dismissProgressModal();
                activity.pulling = false;
                activity.pull.setText("开始拉取");
                activity.status.setText("拉取失败：" + code);
                activity.refreshDevice();
            }
            case 8 -> ((DeviceLogActivity) owner).applyTransferProgress((XiaomiMassReceive$Progress) argument);
            case 10 -> {
                // A credential provider call failed: its view says so.
                if (!((MainActivity) owner).isDestroyed()) ((TextView) argument).setText("凭据服务调用失败，稍后再试。");
            }
            default -> {
            }
        }
    }
}
