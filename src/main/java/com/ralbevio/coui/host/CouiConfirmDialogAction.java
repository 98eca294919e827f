package com.ralbevio.coui.host;

import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneCallMonitor;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.LiveCommandQueue;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/** Merged posted work: kind picks the task, target and argument are its inputs. */
public final class CouiConfirmDialogAction implements Runnable {
    public final byte kind;
    public Object target;
    public Object argument;

    public CouiConfirmDialogAction(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            // The band turned DND sync on: mirror the phone's DND state on the live queue.
            case 27 -> ((BandLiveService) target).mirrorDnd((LiveCommandQueue) argument);
            // A type-7 command from the band, for the call monitor.
            case 20 -> ((PhoneCallMonitor) target).onBandCommand((XiaomiProto$Command) argument);
            default -> {
            }
        }
    }
}
