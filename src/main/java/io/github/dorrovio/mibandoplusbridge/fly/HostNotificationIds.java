package io.github.dorrovio.mibandoplusbridge.fly;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Merged function, chosen by classId. 7: the next id of a forwarded host notification (from 1). */
public final class HostNotificationIds implements Function {
    static final AtomicInteger NOTIFICATION_IDS = new AtomicInteger();
    public final byte classId;

    public HostNotificationIds(byte classId) {
        this.classId = classId;
    }

    @Override
    public Object apply(Object key) {
        if (classId == 7) return NOTIFICATION_IDS.incrementAndGet();
        return null;
    }
}
