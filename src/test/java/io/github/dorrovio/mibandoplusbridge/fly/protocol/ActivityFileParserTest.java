package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.github.dorrovio.mibandoplusbridge.fly.data.HealthRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.BandHistoryFiles;

/** The band's activity files, built by the stand-in band or by hand, read into queue records. */
public class ActivityFileParserTest {
    /** 2025-12-17 00:00 at UTC+8. */
    private static final long DAY = 1_765_900_800L;

    /**
     * Bodies are little-endian by default; the version 4 sleep test switches to big-endian partway
     * through for its trailing stage words.
     */
    private static ByteBuffer body(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Walks the stages in order: each must start where the previous one ended and carry an id
     * built from its start second, and the last must end at toMs. An empty list passes only when
     * fromMs equals toMs.
     */
    private static void assertBackToBack(List<HealthRecord> stages, long fromMs, long toMs) {
        long at = fromMs;
        for (HealthRecord stage : stages) {
            assertEquals("sleep_stage", stage.kind);
            assertEquals(at, stage.startMs);
            assertEquals("sleep_stage:band:" + at / 1000, stage.recordId);
            at = stage.endMs;
        }
        assertEquals(toMs, at);
    }

    @Test
    public void dayBecomesStepsPerMinute() {
        // Minutes 480 to 539 carry 100 steps each, so exactly 60 records come back and the idle
        // minutes produce none.
        int[] minutes = new int[1440];
        Arrays.fill(minutes, 480, 540, 100);
        List<HealthRecord> records = ActivityFileParser.parse("band", BandHistoryFiles.steps(DAY, minutes));
        assertEquals(60, records.size());
        HealthRecord first = records.get(0);
        // Minute 480 starts 480 * 60 = 28800 s after DAY. That offset appears in the id, and
        // multiplied by 1000 it also appears in startMs.
        assertEquals("steps:band:" + (DAY + 480 * 60), first.recordId);
        assertEquals("steps", first.kind);
        assertEquals("band", first.deviceId);
        assertEquals("+08:00", first.timezone);
        assertEquals((DAY + 480 * 60) * 1000, first.startMs);
        assertEquals(first.startMs + 60_000, first.endMs);
        assertEquals(Integer.valueOf(100), first.value);
        assertEquals(Integer.valueOf(5), first.calories);
        assertEquals(Integer.valueOf(103), first.heart);
        assertNull(first.distance);
        // The last record is minute 539, one minute before the end of the filled range.
        assertEquals((DAY + 539 * 60) * 1000, records.get(59).startMs);
    }

    @Test
    public void headerNibblesPickGroupsAndTheExtraByteFollowsTheFlag() {
        // v1: nibbles g0 8, g1-g2 0, g3 8, g4 8, g5-g6 0, extra 8.
        ByteBuffer body = body(4 + 6 + 5 + 5).put(new byte[] {(byte) 0x80, 0x08, (byte) 0x80, 0x08})
                .putShort((short) (30 | 0x4000)).putShort((short) 25).put((byte) 90).put((byte) 0x7F)
                .putShort((short) 12).putShort((short) 9).put((byte) 0)
                .putShort((short) 0).putShort((short) 0).put((byte) 0);
        // The body is 4 header bytes followed by three minutes of 6, 5 and 5 bytes. The first
        // minute's step word, 30 | 0x4000 = 0x401E, reads back as 30 with the flag removed, and
        // the flag adds a sixth byte, 0x7F, after heart 90. The second minute has no flag, so it
        // takes 5 bytes, and the all-zero third minute yields no record.
        List<HealthRecord> records = ActivityFileParser.parse("band",
                BandHistoryFiles.file(BandHistoryFiles.id(DAY, 1, 0, 0, 0), body.array()));
        assertEquals(2, records.size());
        assertEquals(Integer.valueOf(30), records.get(0).value);
        assertEquals(Integer.valueOf(25), records.get(0).distance);
        assertEquals(Integer.valueOf(90), records.get(0).heart);
        assertNull(records.get(0).calories);
        // The second record starts one minute after DAY, and its zero heart byte reads as no heart
        // value.
        assertEquals((DAY + 60) * 1000, records.get(1).startMs);
        assertEquals(Integer.valueOf(12), records.get(1).value);
        assertEquals(Integer.valueOf(9), records.get(1).distance);
        assertNull(records.get(1).heart);
    }

    @Test
    public void finishedNightBecomesSleepAndStagesBackToBack() {
        // Bedtime is an hour before DAY and wake seven hours after it. The stage minutes add up to
        // 480, and the 470 asserted below equals that total less the 10 minutes in stage 0.
        long bedtime = DAY - 3600;
        long wake = DAY + 7 * 3600;
        int[][] stages = {{1, 60}, {2, 90}, {3, 30}, {0, 10}, {1, 120}, {2, 60}, {3, 80}, {1, 30}};
        // Finished and unfinished nights parse to the same records; only the complete flag follows
        // finished.
        for (boolean finished : new boolean[] {true, false}) {
            List<HealthRecord> records = ActivityFileParser.parse("band",
                    BandHistoryFiles.night(bedtime, wake, stages, finished));
            HealthRecord sleep = records.get(0);
            assertEquals("sleep:band:" + bedtime, sleep.recordId);
            assertEquals(bedtime * 1000, sleep.startMs);
            assertEquals(wake * 1000, sleep.endMs);
            assertEquals(Integer.valueOf(470), sleep.value);
            assertEquals(finished, sleep.complete);
            assertEquals(9, records.size());
            // Record 0 is the night, so the eight stages sit at indices 1 to 8. Index 2 holds the
            // second stage (2) and index 4 holds the fourth stage (0).
            assertEquals(Integer.valueOf(2), records.get(2).stage);
            assertEquals(Integer.valueOf(0), records.get(4).stage);
            assertBackToBack(records.subList(1, 9), bedtime * 1000, wake * 1000);
        }
    }

    @Test
    public void version4SleepHeaderBitsAreOneLower() {
        long bedtime = DAY - 3600;
        // bits 0x18 on v4: heart rate (4) and SpO2 (3, one u8 sample, not a snore f32).
        ByteBuffer body = body(11 + 10 + 9 + 21).put((byte) 0x18).put((byte) 0).putInt((int) bedtime)
                .putInt((int) (bedtime + 5400)).put((byte) 85)
                .putShort((short) 60).putShort((short) 2).putInt((int) bedtime).put((byte) 61).put((byte) 58)
                .putShort((short) 60).putShort((short) 1).putInt((int) bedtime).put((byte) 97)
                .put(new byte[] {(byte) 0xFB, (byte) 0xFA, (byte) 0xFC, (byte) 0xFF, 17}).putLong(bedtime)
                .put((byte) 0).put((byte) 17).order(ByteOrder.BIG_ENDIAN).putShort((short) 4)
                .putShort((short) (1 << 12 | 30)).putShort((short) (2 << 12 | 60));
        // The body has an 11-byte header with bits 0x18, bedtime, wake 5400 s later and one more
        // byte. It then has a 10-byte heart block with two samples, a 9-byte SpO2 block with one
        // sample, and 21 bytes ending in a big-endian short 4 and two stage words. Each stage word
        // holds the stage above bit 12 and the minutes below it. 1<<12|30 and 2<<12|60 give 30 +
        // 60 = 90 minutes, which fills the 5400 s span.
        List<HealthRecord> records = ActivityFileParser.parse("band",
                BandHistoryFiles.file(BandHistoryFiles.id(bedtime, 4, 0, 8, 0), body.array()));
        assertEquals(3, records.size());
        // The value is 90, which matches the 90-minute night rather than the header byte 85.
        assertEquals(Integer.valueOf(90), records.get(0).value);
        assertFalse(records.get(0).complete);
        assertEquals(Integer.valueOf(1), records.get(1).stage);
        assertEquals(Integer.valueOf(2), records.get(2).stage);
        assertBackToBack(records.subList(1, 3), bedtime * 1000, (bedtime + 5400) * 1000);
    }

    @Test
    public void activity3NightMapsItsStageCodes() {
        long bedtime = DAY - 3600;
        long wake = bedtime + 7200;
        // The header is 29 bytes, and only offsets 7 (value), 9 (bedtime) and 13 (wake) are
        // filled. It is followed by four 5-byte entries, each a start time and a code.
        ByteBuffer body = body(29 + 5 * 4);
        body.putShort(7, (short) 100).putInt(9, (int) bedtime).putInt(13, (int) wake).position(29);
        int[][] entries = {{0, 3}, {1800, 2}, {5400, 5}, {6000, 4}};
        for (int[] entry : entries) {
            body.putInt((int) bedtime + entry[0]).put((byte) entry[1]);
        }
        List<HealthRecord> records = ActivityFileParser.parse("band",
                BandHistoryFiles.file(BandHistoryFiles.id(bedtime, 2, 0, 3, 0), body.array()));
        assertEquals(Integer.valueOf(100), records.get(0).value);
        assertEquals(wake * 1000, records.get(0).endMs);
        // The codes 3, 2, 5 and 4 come out as stages 1, 2, 0 and 3.
        int[] expected = {1, 2, 0, 3};
        for (int index = 0; index < expected.length; index++) {
            assertEquals(Integer.valueOf(expected[index]), records.get(index + 1).stage);
        }
        // Entries at 0, 1800, 5400 and 6000 s, with wake at 7200, give four stages that run back
        // to back up to wake.
        assertBackToBack(records.subList(1, 5), bedtime * 1000, wake * 1000);
    }

    @Test
    public void runBecomesSessionAndTrack() {
        long start = DAY + 7 * 3600;
        double[][] points = {{start + 10, 31.2, 121.5, 2.5}, {start + 20, 31.2001, 121.5002, 3.2},
                {start + 30, 31.2002, 121.5004, 0}};
        // The builder returns two files, the session summary first and the GPS track second.
        byte[][] files = BandHistoryFiles.run(start, start + 1800, 5000, 5600, 350, new int[] {120, 150, 170}, points);
        HealthRecord session = ActivityFileParser.parse("band", files[0]).get(0);
        assertEquals("sport_session:band:" + start, session.recordId);
        assertEquals(Integer.valueOf(2), session.value);
        assertEquals(start * 1000, session.startMs);
        assertEquals((start + 1800) * 1000, session.endMs);
        assertEquals(Integer.valueOf(1800), session.duration);
        assertEquals(Integer.valueOf(5000), session.distance);
        assertEquals(Integer.valueOf(350), session.calories);
        assertEquals(Integer.valueOf(5600), session.reps);
        assertEquals(Integer.valueOf(146), session.heart);
        // The pace pair is 400 and 313 s/km; the best is the smaller.
        assertEquals(Integer.valueOf(313), session.bestPace);
        assertTrue(session.complete);
        HealthRecord track = ActivityFileParser.parse("band", files[1]).get(0);
        assertEquals("sport_track:band:" + start, track.recordId);
        // The track's value counts its three points, and its span runs from the first point's time
        // to the last point's, not from the session's start to its end.
        assertEquals(Integer.valueOf(3), track.value);
        assertEquals((start + 10) * 1000, track.startMs);
        assertEquals((start + 30) * 1000, track.endMs);
        // After six leading fields, each point adds five: its time in ms, latitude, longitude, a 0
        // and the point's fourth value. That makes 6 + 5 * 3 = 21 fields.
        assertTrue(track.track, track.track.startsWith("5,0,0,0,0,0," + (start + 10) * 1000 + ",31.2,121.5,0,2.5,"));
        assertEquals(6 + 5 * 3, track.track.split(",").length);
    }

    @Test
    public void walkRunSummaryShiftsByItsWorkoutTypeAndSkipsAZeroPace() {
        long start = DAY + 18 * 3600;
        // Seven bytes come before the summary. Writing starts at offset 7 with a short, the start,
        // the end and the 1500 s duration, and the remaining fields use absolute offsets counted
        // from 7.
        ByteBuffer body = body(7 + 156).position(7);
        body.putShort((short) 5).putInt((int) start).putInt((int) (start + 1600)).putInt(1500);
        // The pace at 7+26 is 0 and the one at 7+30 is 330. The zero is skipped, so bestPace is
        // 330 even though 0 is smaller.
        body.putInt(7 + 18, 4000).putShort(7 + 24, (short) 300).putInt(7 + 26, 0).putInt(7 + 30, 330)
                .putInt(7 + 38, 4200).putShort(7 + 42, (short) 180).put(7 + 44, (byte) 150).put(7 + 155, (byte) 165);
        HealthRecord session = ActivityFileParser.parse("band",
                BandHistoryFiles.file(BandHistoryFiles.id(start, 4, 1, 0x16, 1), body.array())).get(0);
        assertEquals(Integer.valueOf(37), session.value);
        assertEquals(start * 1000, session.startMs);
        assertEquals((start + 1600) * 1000, session.endMs);
        assertEquals(Integer.valueOf(1500), session.duration);
        assertEquals(Integer.valueOf(4000), session.distance);
        assertEquals(Integer.valueOf(300), session.calories);
        assertEquals(Integer.valueOf(4200), session.reps);
        assertEquals(Integer.valueOf(150), session.heart);
        assertEquals(Integer.valueOf(330), session.bestPace);
        // The average cadence comes from the last byte at 7+155, and the maximum comes from the
        // short at 7+42.
        assertEquals(Integer.valueOf(165), session.avgCadence);
        assertEquals(Integer.valueOf(180), session.maxCadence);
    }

    @Test
    public void unknownVersionsAndShortBodiesFail() {
        // Marking a valid steps file as version 9 makes supported() false, and parse then throws
        // IllegalArgumentException instead of returning records.
        byte[] day = BandHistoryFiles.withVersion(BandHistoryFiles.steps(DAY, new int[1440]), 9);
        assertFalse(ActivityFileParser.supported(day));
        assertThrows(IllegalArgumentException.class, () -> ActivityFileParser.parse("band", day));
        byte[] summary = BandHistoryFiles.run(DAY, DAY + 60, 100, 100, 10, new int[] {90}, new double[0][])[0];
        assertTrue(ActivityFileParser.supported(summary));
        // The summary is supported as built, but no longer once it is marked as version 3.
        assertFalse(ActivityFileParser.supported(BandHistoryFiles.withVersion(summary, 3)));
        // 32 bytes taken from offset 8 of the summary and wrapped again under the same id are too
        // short for a summary body, so parsing reads past the end and throws
        // IndexOutOfBoundsException.
        byte[] cut = BandHistoryFiles.file(BandHistoryFiles.idOf(summary), Arrays.copyOfRange(summary, 8, 40));
        assertThrows(IndexOutOfBoundsException.class, () -> ActivityFileParser.parse("band", cut));
    }
}
