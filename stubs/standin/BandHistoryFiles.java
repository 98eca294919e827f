package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the Xiaomi band's activity files (the history part of the stand-in band): builds
 * them from its inputs in the band's layouts (7-byte id, 0x00, header, records, CRC-32 of all
 * earlier bytes as a little-endian u32). Times are unix seconds; every file is stamped UTC+8.
 */
public final class BandHistoryFiles {
    /** Timezone of the ids, in 15-minute steps. */
    public static final int ZONE = 32;
    /** Heart rate the band samples in each stage: awake, light, deep, REM. */
    private static final int[] STAGE_HEART = {72, 60, 52, 66};

    private BandHistoryFiles() {
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The 7-byte file id: u32 time, s8 zone, version, type<<7 | subtype<<2 | detail. */
    public static byte[] id(long time, int version, int type, int subtype, int detail) {
        return buffer(7).putInt((int) time).put((byte) ZONE).put((byte) version)
                .put((byte) (type << 7 | subtype << 2 | detail)).array();
    }

    /** The id of a built file. */
    public static byte[] idOf(byte[] file) {
        return Arrays.copyOf(file, 7);
    }

    /** id, 0x00, the body (header and records), CRC-32. */
    public static byte[] file(byte[] id, byte[] body) {
        ByteBuffer file = buffer(8 + body.length + 4).put(id).put((byte) 0).put(body);
        CRC32 crc = new CRC32();
        crc.update(file.array(), 0, file.position());
        return file.putInt((int) crc.getValue()).array();
    }

    /** The same file with a CRC that no longer matches. */
    public static byte[] spoilCrc(byte[] file) {
        byte[] spoiled = file.clone();
        spoiled[spoiled.length - 1] ^= 0x55;
        return spoiled;
    }

    /** The same file under another version number, with its CRC made good again. */
    public static byte[] withVersion(byte[] file, int version) {
        byte[] id = idOf(file);
        id[5] = (byte) version;
        return file(id, Arrays.copyOfRange(file, 8, file.length - 4));
    }

    /**
     * A day's per-minute details (activity 0, details, v4) from its midnight: steps, calories and
     * heart rate in each record (header nibbles 0xC for groups 0, 1 and 4).
     */
    public static byte[] steps(long day, int[] minuteSteps) {
        ByteBuffer body = buffer(6 + minuteSteps.length * 4).put(new byte[] {(byte) 0xCC, 0, (byte) 0xC0, 0, 0, 0});
        for (int steps : minuteSteps) {
            int heart = steps == 0 ? 0 : 70 + Math.min(steps, 240) / 3;
            body.putShort((short) steps).put((byte) Math.min(steps / 20, 63)).put((byte) heart);
        }
        return file(id(day, 4, 0, 0, 0), body.array());
    }

    private static ByteBuffer stagePacket(long time, int type, int length) {
        return buffer(17 + length).put(new byte[] {(byte) 0xFB, (byte) 0xFA, (byte) 0xFC, (byte) 0xFF})
                .put((byte) 17).putLong(time).put((byte) 0).put((byte) type)
                .order(ByteOrder.BIG_ENDIAN).putShort((short) length);
    }

    /**
     * A night (activity 8, v2, its id at wake): bedtime, wake, a heart-rate block sampled every 10 minutes, the
     * stages ({stage 0 awake, 1 light, 2 deep, 3 REM; minutes}) back to back from bedtime in a
     * type-17 packet, and, when finished, a type-16 summary.
     */
    public static byte[] night(long bedtime, long wake, int[][] stages, boolean finished) {
        ByteArrayOutputStream heart = new ByteArrayOutputStream();
        int[] minutes = new int[4];
        ByteBuffer words = stagePacket(bedtime, 17, stages.length * 2);
        for (int[] stage : stages) {
            for (int minute = 0; minute < stage[1]; minute += 10) {
                heart.write(STAGE_HEART[stage[0]]);
            }
            minutes[stage[0]] += stage[1];
            words.putShort((short) (stage[0] << 12 | stage[1]));
        }
        ByteBuffer head = buffer(18 + heart.size()).put((byte) 0x20).put((byte) (finished ? 0 : 1))
                .putInt((int) bedtime).putInt((int) wake).putShort((short) 600).putShort((short) heart.size())
                .putInt((int) bedtime).put(heart.toByteArray());
        ByteBuffer summary = finished ? stagePacket(wake, 16, 11).put((byte) 80)
                .putShort((short) (minutes[1] + minutes[2] + minutes[3])).putShort((short) minutes[0])
                .putShort((short) minutes[1]).putShort((short) minutes[3]).putShort((short) minutes[2]) : buffer(0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(Arrays.copyOf(head.array(), head.position()));
        body.writeBytes(words.array());
        body.writeBytes(summary.array());
        return file(id(wake, 2, 0, 8, 0), body.toByteArray());
    }

    /**
     * A run: its summary (sport 01, summary, v4) and its GPS track (sport 01, GPS, v2), both under
     * the start time. points are {time s, latitude, longitude, speed m/s}; the pace pair is the
     * slowest and fastest moving point's s/km.
     */
    public static byte[][] run(long start, long end, int distance, int steps, int kcal, int[] heartRates,
            double[][] points) {
        int slowest = 0;
        int fastest = 0;
        ByteBuffer track = buffer(1 + points.length * 18).put((byte) 0);
        for (double[] point : points) {
            track.putInt((int) point[0]).putFloat((float) point[2]).putFloat((float) point[1]).putInt(0)
                    .putShort((short) (Math.round(point[3] * 10) << 2));
            if (point[3] > 0) {
                int pace = (int) Math.round(1000 / point[3]);
                slowest = Math.max(slowest, pace);
                fastest = fastest == 0 ? pace : Math.min(fastest, pace);
            }
        }
        int sum = 0;
        int max = 0;
        int min = 255;
        for (int heart : heartRates) {
            sum += heart;
            max = Math.max(max, heart);
            min = Math.min(min, heart);
        }
        ByteBuffer summary = buffer(4 + 41).putInt(-1).putInt((int) start).putInt((int) end)
                .putInt((int) (end - start)).putInt(distance).putInt(kcal).putInt(slowest).putInt(fastest)
                .putInt(0).putInt(steps).putShort((short) 0)
                .put((byte) (heartRates.length == 0 ? 0 : sum / heartRates.length)).put((byte) max)
                .put((byte) (heartRates.length == 0 ? 0 : min));
        return new byte[][] {file(id(start, 4, 1, 1, 1), summary.array()), file(id(start, 2, 1, 1, 2), track.array())};
    }
}
