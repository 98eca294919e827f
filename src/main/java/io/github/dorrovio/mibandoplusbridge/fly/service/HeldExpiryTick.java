package io.github.dorrovio.mibandoplusbridge.fly.service;

/** Scheduled work, selected by kind: 1 is the held-notification expiry tick of f$0 for generation f$1. */
public final class HeldExpiryTick implements Runnable {
    public final byte kind;
    public Object f$0;
    public long f$1;

    public HeldExpiryTick(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1 -> {
                BandLiveService$HeldExpiryScheduler scheduler = (BandLiveService$HeldExpiryScheduler) f$0;
                // A tick of a generation that was rescheduled or cancelled since does nothing.
                synchronized (scheduler.lock) {
                    if (scheduler.stopped || scheduler.generation != f$1) return;
                    scheduler.task = null;
                }
                scheduler.onExpire.run();
                scheduler.sync();
            }
            default -> {
            }
        }
    }
}
