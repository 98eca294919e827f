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

/** Merged Runnable: kind picks the task, f$0 and f$1 are its inputs. */
public final class CouiConfirmDialog$$ExternalSyntheticLambda10 implements Runnable {
    public final byte kind;
    public Object f$0;
    public Object f$1;

    public CouiConfirmDialog$$ExternalSyntheticLambda10(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 28 -> {
                // Boot recovery: start the band link when it may run; the broadcast ends either way.
                Context context = (Context) f$0;
                BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) f$1;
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
                DeviceLogActivity activity = (DeviceLogActivity) f$0;
                String code = WeatherSync.code((Throwable) f$1);
                MacIds.line(activity, "DEVICE_LOG_EXPORT failed " + code);
                activity.dismissProgressModal();
                activity.pulling = false;
                activity.pull.setText("开始拉取");
                activity.status.setText("拉取失败：" + code);
                activity.refreshDevice();
            }
            case 8 -> ((DeviceLogActivity) f$0).applyTransferProgress((XiaomiMassReceive$Progress) f$1);
            case 10 -> {
                // A credential provider call failed: its view says so.
                if (!((MainActivity) f$0).isDestroyed()) ((TextView) f$1).setText("凭据服务调用失败，稍后再试。");
            }
            default -> {
            }
        }
    }
}
