package io.github.dorrovio.mibandoplusbridge.fly.service;

/** Scheduled work, selected by kind: 1 is the held-notification expiry tick of scheduler for the generation it was armed with. */
public final class HeldExpiryTick implements Runnable {
    public final byte kind;
    public Object scheduler;
    public long generation;

    public HeldExpiryTick(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1 -> {
                BandLiveService$HeldExpiryScheduler scheduler = (BandLiveService$HeldExpiryScheduler) this.scheduler;
                // A tick of a generation that was rescheduled or cancelled since does nothing.
                synchronized (scheduler.lock) {
                    if (scheduler.stopped || scheduler.generation != generation) return;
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
