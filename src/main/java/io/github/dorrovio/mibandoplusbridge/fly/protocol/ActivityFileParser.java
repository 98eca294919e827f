package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one of the band's activity files into health queue records. A file is a 7-byte id
 * (u32 time, s8 timezone in 15-minute steps, version, type<<7 | subtype<<2 | detail), a 0x00, a
 * header and records that depend on the id, and a CRC-32 in its last 4 bytes (checked before it
 * gets here). The id picks the layout; any other id or version is unsupported.
 */
public final class ActivityFileParser {
    /** Group sizes of a per-minute record, in header nibble order (the extra u8 is 7 or 9). */
    private static final int[] GROUP_SIZES = {2, 1, 1, 2, 1, 1, 2, 1, 1, 1, 2, 2};
    /** FB FA FC FF, the start of a sleep stage packet, read little-endian. */
    private static final int STAGE_MAGIC = 0xFFFCFAFB;
    /** Activity-3 stage codes 2 deep, 3 light, 4 REM, 5 awake as stages 2, 1, 3, 0. */
    private static final int[] NIGHT_STAGES = {-1, -1, 2, 1, 3, 0};

    private ActivityFileParser() {
    }

    /** Whether the file's id names a layout parse knows. */
    public static boolean supported(byte[] file) {
        int version = file[5] & 0xff;
        int subtype = file[6] >> 2 & 31;
        int detail = file[6] & 3;
        if ((file[6] & 0x80) == 0) {
            return (subtype == 0 && detail == 0 || subtype == 8) && version >= 1 && version <= 4
                    || subtype == 3 && version == 2;
        }
        return detail == 2 ? version == 1 || version == 2 : detail == 1 && summary(subtype, version) != null;
    }

    /**
     * The file's records: steps per minute, a night's sleep and its stages, a workout's session or
     * its GPS track. Throws on an unsupported id and on a body that does not fit its layout.
     */
    public static List<HealthRecord> parse(String deviceId, byte[] file) {
        if (file.length < 13 || !supported(file)) {
            throw new IllegalArgumentException("HISTORY_FORMAT_UNSUPPORTED");
        }
        // Reads past the records, into the CRC, throw.
        ByteBuffer in = ByteBuffer.wrap(file, 0, file.length - 4).order(ByteOrder.LITTLE_ENDIAN);
        long time = in.getInt(0) & 0xffffffffL;
        String zone = ZoneOffset.ofTotalSeconds(file[4] * 900).getId();
        int version = file[5] & 0xff;
        int subtype = file[6] >> 2 & 31;
        List<HealthRecord> out = new ArrayList<>();
        if ((file[6] & 0x80) != 0) {
            if ((file[6] & 3) == 2) {
                track(out, deviceId, zone, time, version, in);
            } else {
                session(out, deviceId, zone, time, version, subtype, in);
            }
        } else if (subtype == 0) {
            steps(out, deviceId, zone, time, version, in);
        } else if (subtype == 8) {
            sleep(out, deviceId, zone, version, in);
        } else {
            night(out, deviceId, zone, in);
        }
        return out;
    }

    private static String id(String kind, String deviceId, long startS) {
        return kind + ":" + deviceId + ":" + startS;
    }

    private static HealthRecord stage(String deviceId, String zone, long startS, long endS, int stage) {
        return new HealthRecord(id("sleep_stage", deviceId, startS), deviceId, "sleep_stage", startS * 1000L,
                endS * 1000L, null, stage, 0L, zone, null, false, null, null, null, null, null, null,
                null, null, null, null);
    }

    private static HealthRecord sleep(String deviceId, String zone, long bedtime, long wake, int asleep,
            boolean complete) {
        return new HealthRecord(id("sleep", deviceId, bedtime), deviceId, "sleep", bedtime * 1000L,
                wake * 1000L, asleep, null, 0L, zone, null, complete, null, null, null, null, null, null,
                null, null, null, null);
    }

    /**
     * Daily details: a header of one nibble per group (high nibble first; 0x8 = the group is in
     * every record), then one record a minute from the id's time. The extra u8 is in a record only
     * when its nibble and the record's steps bit 14 are both set.
     */
    private static void steps(List<HealthRecord> out, String deviceId, String zone, long time, int version,
            ByteBuffer in) {
        int header = version <= 2 ? 4 : version == 3 ? 5 : 6;
        int extra = version <= 2 ? 7 : 9;
        int at = 8 + header;
        for (long minute = time; at < in.limit(); minute += 60) {
            int start = at;
            int steps = 0;
            boolean flagged = false;
            Integer calories = null;
            Integer distance = null;
            Integer heart = null;
            for (int group = 0; group < header * 2; group++) {
                int nibble = in.get(8 + group / 2) >> (group % 2 == 0 ? 4 : 0) & 15;
                if ((nibble & 8) == 0 || group == extra && !flagged) {
                    continue;
                }
                int value = GROUP_SIZES[group] == 2 ? in.getShort(at) & 0xffff : in.get(at) & 0xff;
                at += GROUP_SIZES[group];
                if (group == 0) {
                    steps = value & 0x3fff;
                    flagged = (value & 0x4000) != 0;
                } else if (group == 1) {
                    calories = value & 0x3f;
                } else if (group == 3) {
                    distance = value;
                } else if (group == 4 && value != 0) {
                    heart = value;
                }
            }
            if (at == start) {
                throw new IllegalArgumentException("HISTORY_FORMAT_UNSUPPORTED");
            }
            if (steps > 0) {
                out.add(new HealthRecord(id("steps", deviceId, minute), deviceId, "steps", minute * 1000L,
                        minute * 1000L + 60_000L, steps, null, 0L, zone, null, false, calories, distance,
                        null, null, heart, null, null, null, null, null));
            }
        }
    }

    private static int be16(ByteBuffer in, int at) {
        return (in.get(at) & 0xff) << 8 | in.get(at + 1) & 0xff;
    }

    /**
     * Activity 8: bedtime, wake, sample blocks (heart rate, SpO2, snore; on v4 their header bits
     * are one lower), then stage packets found by their FB FA FC FF start. Type 16 is the summary
     * (its total is the minutes asleep); type 17 holds the stages back to back from its time.
     */
    private static void sleep(List<HealthRecord> out, String deviceId, String zone, int version, ByteBuffer in) {
        int bits = in.get(8) & 0xff;
        long bedtime = in.getInt(10) & 0xffffffffL;
        long wake = in.getInt(14) & 0xffffffffL;
        int lower = version == 4 ? 1 : 0;
        int at = version == 4 ? 19 : 18;
        for (int bit = 5; bit >= 3; bit--) {
            if ((bits >> (bit - lower) & 1) != 0 && (bit > 3 || version >= 3)) {
                int count = in.getShort(at + 2) & 0xffff;
                at += 4 + (version >= 2 && count > 0 ? 4 : 0) + count * (bit == 3 ? 4 : 1);
            }
        }
        Integer total = null;
        int asleep = 0;
        List<HealthRecord> stages = new ArrayList<>();
        for (; at + 17 <= in.limit(); at++) {
            if (in.getInt(at) != STAGE_MAGIC) {
                continue;
            }
            int type = in.get(at + 14) & 0xff;
            int length = be16(in, at + 15);
            if (at + 17 + length > in.limit()) {
                throw new IllegalArgumentException("HISTORY_FORMAT_UNSUPPORTED");
            }
            if (type == 16) {
                total = be16(in, at + 18);
            } else if (type == 17) {
                long start = in.getLong(at + 5);
                for (int word = 0; word + 1 < length; word += 2) {
                    int value = be16(in, at + 17 + word);
                    int stage = value >> 12;
                    int minutes = value & 0xfff;
                    if (stage <= 3) {
                        stages.add(stage(deviceId, zone, start, start + minutes * 60L, stage));
                        asleep += stage == 0 ? 0 : minutes;
                    }
                    start += minutes * 60L;
                }
            }
            at += 16 + length;
        }
        out.add(sleep(deviceId, zone, bedtime, wake, total != null ? total : asleep, total != null));
        out.addAll(stages);
    }

    /** Activity 3 (v2): the night's totals, then u32 time + u8 stage entries up to wake. */
    private static void night(List<HealthRecord> out, String deviceId, String zone, ByteBuffer in) {
        long bedtime = in.getInt(17) & 0xffffffffL;
        long wake = in.getInt(21) & 0xffffffffL;
        out.add(sleep(deviceId, zone, bedtime, wake, in.getShort(15) & 0xffff, true));
        for (int at = 37; at + 5 <= in.limit(); at += 5) {
            int code = in.get(at + 4) & 0xff;
            long end = at + 10 <= in.limit() ? in.getInt(at + 5) & 0xffffffffL : wake;
            if (code < NIGHT_STAGES.length && NIGHT_STAGES[code] >= 0) {
                out.add(stage(deviceId, zone, in.getInt(at) & 0xffffffffL, end, NIGHT_STAGES[code]));
            }
        }
    }

    /**
     * A workout summary's layout: header size, then the offsets (after the header) of distance,
     * kcal, steps, the max/min pace pair, average heart rate, max and average cadence and the
     * workout type; -1 where the layout has none. Null for an unknown subtype or version.
     */
    private static int[] summary(int subtype, int version) {
        switch (subtype) {
            case 0x01:
            case 0x02:
                return version == 4 ? new int[] {4, 12, 16, 32, 20, 24, 38, -1, -1, -1} : null;
            case 0x16:
                if (version == 1 || version == 4) {
                    return new int[] {version == 1 ? 5 : 7, 18, 24, 38, 26, 30, 44, 42, version == 4 ? 155 : -1, 0};
                }
                return version == 5 || version == 6 ? new int[] {9, 18, 24, 46, 30, 34, 56, 54, 167, 0} : null;
            case 0x03:
                return version == 5 ? new int[] {4, 12, 16, 26, -1, -1, 32, -1, -1, -1} : null;
            case 0x17:
                return version >= 4 && version <= 6
                        ? new int[] {version == 6 ? 7 : 6, 18, 24, -1, -1, -1, version == 4 ? 38 : 42, -1, -1, -1} : null;
            case 0x06:
                return version == 4 ? new int[] {5, 12, 16, -1, -1, -1, 30, -1, -1, -1} : null;
            case 0x09:
                return version == 6 ? new int[] {4, 12, 16, -1, -1, -1, -1, -1, -1, -1} : null;
            case 0x08:
                return version == 5 || version >= 8 && version <= 10
                        ? new int[] {version == 5 ? 3 : 6, -1, 12, -1, -1, -1, 14, -1, -1, version == 5 ? 54 : 62} : null;
            case 0x10:
            case 0x0D:
            case 0x0E:
                return subtype == 0x10 && version == 5 || subtype == 0x0D && version == 4
                        || subtype == 0x0E && (version == 3 || version == 5)
                        ? new int[] {subtype == 0x0E ? 5 : 4, -1, 12, -1, -1, -1, 14, -1, -1, -1} : null;
            case 0x0B:
                return version == 3 ? new int[] {4, -1, -1, 14, -1, -1, 20, -1, -1, -1} : null;
            case 0x07:
                return version == 8 || version == 9 ? new int[] {version - 1, -1, 16, -1, -1, -1, 22, -1, -1, -1} : null;
            default:
                return null;
        }
    }

    /** OHealth's sport mode for a workout subtype (and, for 08 and 16, its workout type). */
    private static int mode(int subtype, int workoutType) {
        switch (subtype) {
            case 0x01:
                return 2;
            case 0x02:
                return 1;
            case 0x03:
                return 10;
            case 0x06:
            case 0x17:
                return 3;
            case 0x09:
                return 7;
            case 0x0E:
                return 908;
            case 0x08:
            case 0x16:
                switch (workoutType) {
                    case 1:
                        return 2;
                    case 2:
                    case 15:
                        return 1;
                    case 3:
                    case 4:
                        return 506;
                    case 5:
                        return 37;
                    default:
                        return 35;
                }
            default:
                return 35;
        }
    }

    private static Integer field(ByteBuffer in, int base, int offset, int size) {
        if (offset < 0) {
            return null;
        }
        return size == 4 ? in.getInt(base + offset) : size == 2 ? in.getShort(base + offset) & 0xffff
                : in.get(base + offset) & 0xff;
    }

    /**
     * A workout summary: start, end and active seconds (after a u16 workout type in subtypes 16
     * and 17), then the subtype's fields. The best pace is the smaller nonzero of the pace pair.
     */
    private static void session(List<HealthRecord> out, String deviceId, String zone, long time, int version,
            int subtype, ByteBuffer in) {
        int[] layout = summary(subtype, version);
        int base = 8 + layout[0];
        int shift = subtype == 0x16 || subtype == 0x17 ? 2 : 0;
        Integer workoutType = field(in, base, layout[9], 2);
        Integer bestPace = null;
        if (layout[4] >= 0) {
            int max = in.getInt(base + layout[4]);
            int min = in.getInt(base + layout[5]);
            bestPace = max == 0 && min == 0 ? null : max == 0 ? min : min == 0 ? max : Math.min(max, min);
        }
        out.add(new HealthRecord(id("sport_session", deviceId, time), deviceId, "sport_session",
                (in.getInt(base + shift) & 0xffffffffL) * 1000L, (in.getInt(base + shift + 4) & 0xffffffffL) * 1000L,
                mode(subtype, workoutType == null ? 0 : workoutType), null, 0L, zone, null, true,
                field(in, base, layout[2], subtype <= 2 ? 4 : 2), field(in, base, layout[1], 4), null,
                field(in, base, layout[3], 4), field(in, base, layout[6], 1), in.getInt(base + shift + 8),
                bestPace, field(in, base, layout[8], 1), field(in, base, layout[7], 2), null));
    }

    /**
     * A GPS track: a 1-byte header, then points (v1: u32 time, f32 longitude, f32 latitude; v2 adds
     * a u32 and an s16 speed, (raw >> 2) / 10) as the CSV the sport import reads: "5,0,0,0,0,0",
     * then time ms, latitude, longitude, 0, speed for each point.
     */
    private static void track(List<HealthRecord> out, String deviceId, String zone, long time, int version,
            ByteBuffer in) {
        int size = version == 1 ? 12 : 18;
        StringBuilder csv = new StringBuilder("5,0,0,0,0,0");
        long first = 0L;
        long last = 0L;
        int count = 0;
        for (int at = 9; at + size <= in.limit(); at += size, count++) {
            last = (in.getInt(at) & 0xffffffffL) * 1000L;
            first = count == 0 ? last : first;
            double speed = version == 1 ? 0 : (in.getShort(at + 16) >> 2) / 10.0;
            csv.append(',').append(last).append(',').append(in.getFloat(at + 8)).append(',')
                    .append(in.getFloat(at + 4)).append(",0,").append(speed);
        }
        if (count > 0) {
            out.add(new HealthRecord(id("sport_track", deviceId, time), deviceId, "sport_track", first, last,
                    count, null, 0L, zone, null, false, null, null, null, null, null, null, null, null, null,
                    csv.toString()));
        }
    }
}
