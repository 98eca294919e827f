package io.github.dorrovio.mibandoplusbridge.fly.hook;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Groups the band's sleep records into nights for OHealth's sleep import. First form, with what
 * the details page reads; the import issue completes it.
 */
public final class OHealthSleepPlan {
    /** The longest gap after a night's end at which the next sleep record still joins it. */
    private static final long JOIN_GAP_MS = 30 * 60_000L;

    private OHealthSleepPlan() {
    }

    /** One night: its span, how many sleep records the band sent it in, and those records. */
    public record Night(long bedtimeMs, long wakeMs, int snapshots, List<HealthRecord> records) {
    }

    /** The {@code sleep} records by start, each next one joining the night while it starts at most 30 min after its end. */
    public static List<Night> nights(List<HealthRecord> records) {
        ArrayList<HealthRecord> sleep = new ArrayList<>();
        for (HealthRecord record : records) {
            if ("sleep".equals(record.kind)) sleep.add(record);
        }
        sleep.sort(Comparator.comparingLong(record -> record.startMs));
        ArrayList<Night> nights = new ArrayList<>();
        ArrayList<HealthRecord> current = new ArrayList<>();
        long bedtime = 0, wake = 0;
        for (HealthRecord record : sleep) {
            if (!current.isEmpty() && record.startMs - wake > JOIN_GAP_MS) {
                nights.add(new Night(bedtime, wake, current.size(), List.copyOf(current)));
                current.clear();
            }
            if (current.isEmpty()) {
                bedtime = record.startMs;
                wake = record.endMs;
            }
            current.add(record);
            wake = Math.max(wake, record.endMs);
        }
        if (!current.isEmpty()) nights.add(new Night(bedtime, wake, current.size(), List.copyOf(current)));
        return nights;
    }
}
