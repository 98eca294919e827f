/*
 * Builds the binary messages sent to the watch and keeps recorded voice samples on disk. The
 * message builders (asr, openApp, toast, tts) nest protobuf-style length-delimited and varint
 * fields through fieldBytes, fieldVarint and writeVarint. Each then passes its result to wrapper
 * for the outer envelope. toOggOpus, with samplesPerPacket, writePage and the little-endian
 * writers, packs raw Opus packets into an Ogg stream. save, prune and clear all synchronize on
 * LOCK, so writing a sample, trimming the directory and emptying it run one at a time, and save
 * calls prune itself after each write.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import io.github.dorrovio.mibandoplusbridge.fly.data.SessionLogFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public abstract class VoiceText {
    /**
     * The text becomes the only alternative (field 1) and sits in field 2 of a result whose field
     * 1 is 1 when end is true. That result goes into field 2 of an event with 2 in field 1 and the
     * tag in field 13.
     */
    public static byte[] asr(int tag, String text, boolean end) {
        ArrayList<byte[]> alternatives = new ArrayList<>();
        alternatives.add(stringMessage(text, 1));
        final ByteArrayOutputStream alternativeBytes = new ByteArrayOutputStream();
        for (byte[] alternative : alternatives) {
            VoiceText.fieldBytes(1, alternativeBytes, alternative);
        }

        final byte[] result = alternativeBytes.toByteArray();
        final ByteArrayOutputStream recognizeResult = new ByteArrayOutputStream();
        VoiceText.fieldVarint(recognizeResult, 1, end ? 1 : 0);
        VoiceText.fieldBytes(2, recognizeResult, result);

        final ByteArrayOutputStream recognizeEvent = new ByteArrayOutputStream();
        VoiceText.fieldVarint(recognizeEvent, 1, 2);
        VoiceText.fieldBytes(2, recognizeEvent, recognizeResult.toByteArray());
        VoiceText.fieldVarint(recognizeEvent, 13, tag);
        return VoiceText.wrapper(List.of(recognizeEvent.toByteArray()));
    }

    /**
     * Case-insensitive substring match against KEYWORDS, where one hit is enough. Blank or
     * whitespace-only text returns false before any match, and Locale.ROOT keeps the lowercasing
     * of Latin letters independent of the device locale.
     */
    public static boolean asks(String text) {
        if (text.isBlank()) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) return true;
        }
        return false;
    }

    /**
     * Deletes the files in dir accepted by SessionLogFilter and returns how many deletions
     * succeeded, then removes dir itself if nothing is left in it. A missing dir or a listing
     * error makes listFiles return null, which is treated as no files, so the result is 0.
     */
    public static int clear(File dir) {
        synchronized (LOCK) {
            int deleted = 0;
            File[] files = dir.listFiles(new SessionLogFilter((byte) 0));
            if (files == null) files = new File[0];
            for (File file : files) {
                if (file.delete()) deleted++;
            }
            if (dir.isDirectory()) {
                File[] left = dir.listFiles();
                if (left != null && left.length == 0) {
                    // Empty directory delete failure is non-fatal.
                    dir.delete();
                }
            }
            return deleted;
        }
    }

    /**
     * Collapses every whitespace run to one space and trims, then limits the result to
     * maxCodePoints code points, so a surrogate pair counts as one and is never split. When cut,
     * the ellipsis takes the last slot: "hello world" with 5 becomes "hell…".
     */
    public static String compact(String text, int maxCodePoints) {
        String compact = text.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (compact.codePointCount(0, compact.length()) <= maxCodePoints) return compact;
        // Reached only after the length test, so text that compacts to empty still returns empty
        // for a zero or negative limit.
        if (maxCodePoints <= 0) return "";
        if (maxCodePoints == 1) return "…";
        int end = compact.offsetByCodePoints(0, maxCodePoints - 1);
        return compact.substring(0, end) + "…";
    }

    /**
     * The key is field << 3 | 2 (wire type 2), followed by the byte length as a varint and then
     * the bytes. Field 16 gives key 130, written as 82 01.
     */
    public static void fieldBytes(int field, ByteArrayOutputStream out, byte[] value) {
        VoiceText.writeVarint(out, field << 3 | 2);
        VoiceText.writeVarint(out, value.length);
        out.writeBytes(value);
    }

    /**
     * The key is field << 3 (wire type 0), and writeVarint writes a negative value as its unsigned
     * 32-bit form.
     */
    public static void fieldVarint(ByteArrayOutputStream out, int field, int value) {
        VoiceText.writeVarint(out, field << 3);
        VoiceText.writeVarint(out, value);
    }

    /**
     * The package name (field 1) and an empty string (field 2, just key plus zero length) are
     * concatenated and nested in field 1. That goes into field 14 of a message with 266 in field 1
     * and the tag in field 13.
     */
    public static byte[] openApp(String packageName, int tag) {
        byte[] content = VoiceText.stringMessage(packageName, 1);
        byte[] launcher = VoiceText.stringMessage("", 2);
        ByteArrayOutputStream apps = new ByteArrayOutputStream();
        apps.writeBytes(content);
        apps.writeBytes(launcher);
        content = apps.toByteArray();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        VoiceText.fieldBytes(1, message, content);
        content = message.toByteArray();
        message = new ByteArrayOutputStream();
        VoiceText.fieldVarint(message, 1, 266);
        VoiceText.fieldBytes(14, message, content);
        VoiceText.fieldVarint(message, 13, tag);
        return VoiceText.wrapper(List.of(message.toByteArray()));
    }

    /**
     * Orders the filtered files newest first by modification time, breaking ties by name
     * descending, and keeps at most five non-empty files within a 262144-byte total. Every other
     * file is deleted.
     */
    public static void prune(File dir) {
        synchronized (LOCK) {
            File[] list = dir.listFiles(new SessionLogFilter((byte) 0));
            if (list == null) list = new File[0];
            if (list.length == 0) return;
            ArrayList<File> ordered = new ArrayList<>(Arrays.asList(list));
            ordered.sort(Comparator.comparingLong(File::lastModified)
                    .reversed().thenComparing(File::getName, Comparator.reverseOrder()));
            int kept = 0;
            long bytes = 0L;
            for (File file : ordered) {
                long length = file.length();
                // Greedy per file: with newest sizes 200000, 100000 and 50000, the second is
                // deleted because 300000 exceeds the budget, but the third is kept at 250000.
                if (length > 0L && kept < 5 && bytes + length <= 262144L) {
                    kept++;
                    bytes += length;
                    continue;
                }
                // A failed delete is ignored and the file stays until a later prune.
                file.delete();
            }
        }
    }

    /**
     * Writes out[off..off+3] lowest byte first, so 0x12345678 lands as 78 56 34 12.
     */
    public static void putIntLE(int off, byte[] out, int value) {
        for (int i = 0; i < 4; i++) {
            out[off + i] = (byte)(value >>> i * 8);
        }
    }

    /**
     * Estimates the 48 kHz sample count each packet covers from its Opus TOC byte. A null or empty
     * packet counts as 960, and a null or empty list gives an empty array.
     */
    public static int[] samplesPerPacket(ArrayList<byte[]> list) {
        if (list == null || list.isEmpty()) {
            return new int[0];
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            int n3;
            byte[] array = list.get(i);
            if (array == null || array.length == 0) {
                result[i] = 960;
                continue;
            }
            byte b = array[0];
            // Opus TOC byte: config in the top five bits, frame count code in the low two.
            int configuration = (b & 0xFF) >> 3;
            // Configs 0 to 11 are SILK-only, indexed by their low two bits; 12 to 15 are hybrid
            // with 480 or 960; 16 and up are CELT-only with 120, 240, 480 or 960.
            if (configuration < 12) {
                n3 = SILK_FRAME_SAMPLES[configuration & 3];
            } else if (configuration < 16) {
                n3 = 480 << (configuration & 1);
            } else {
                n3 = 120 << (configuration & 3);
            }
            // Code 3 reads the frame count from the low six bits of the second byte, and a
            // one-byte code-3 packet yields 0 frames.
            int frames = switch (b & 3) {
                case 1, 2 -> 2;
                case 3 -> array.length < 2 ? 0 : array[1] & 63;
                default -> 1;
            };
            // A zero count falls back to one frame, and the product is capped at 5760 but never
            // drops below one frame. TOC 0xFB with second byte 0x03 gives config 31, 960 per
            // frame, 3 frames, 2880.
            result[i] = frames == 0 ? n3 : (int)Math.max(n3, Math.min(5760L, (long)frames * n3));
        }
        return result;
    }

    /**
     * Returns null for an empty sample without creating the directory. Otherwise it writes at most
     * the first 65536 bytes to a new file and returns it, and prune re-enters LOCK because Java
     * monitors are reentrant.
     */
    public static File save(File dir, byte[] bytes, long nowMs) throws IOException {
        if (bytes.length == 0) return null;
        synchronized (LOCK) {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("VOICE_SAMPLE_DIRECTORY");
            File out = uniqueTarget(dir, nowMs);
            int len = Math.min(bytes.length, 65536);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(bytes, 0, len);
            }
            try {
                // Owner-only read and write is attempted, and file systems without POSIX
                // attributes throw. That exception is swallowed, so the saved file is still
                // returned.
                Files.setPosixFilePermissions(out.toPath(), EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            }
            catch (Exception exception) {}
            // The new file is newest and at most 65536 bytes, so it normally sorts first and is
            // kept.
            VoiceText.prune(dir);
            return out;
        }
    }

    /**
     * The extra 4 bytes are only an initial capacity; the stream grows if the key and length need
     * more.
     */
    public static byte[] stringMessage(String value, int field) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream result = new ByteArrayOutputStream(bytes.length + 4);
        VoiceText.fieldBytes(field, result, bytes);
        return result.toByteArray();
    }

    /**
     * Tries voice-<now>.raw, then the -1 to -999 suffixes. If all of them exist it returns the
     * -999 name anyway, and save then overwrites that file.
     */
    public static File uniqueTarget(File dir, long now) {
        File out = new File(dir, "voice-" + now + ".raw");
        int i = 1;
        while (out.exists() && i < 1000) {
            out = new File(dir, "voice-" + now + "-" + i + ".raw");
            ++i;
        }
        return out;
    }

    /**
     * Same layout as tts, but with 256 in field 1 and the text in field 3.
     */
    public static byte[] toast(String text, int tag) {
        var content = VoiceText.stringMessage(text, 1);
        var message = new ByteArrayOutputStream();
        fieldVarint(message, 1, 256);
        fieldBytes(3, message, content);
        fieldVarint(message, 13, tag);
        return wrapper(List.of(message.toByteArray()));
    }

    /**
     * Uses a fresh random serial for each stream. Page 0 holds OpusHead with the
     * beginning-of-stream flag 2 and page 1 holds OpusTags. Each packet then gets its own page
     * from sequence 2, and the last page is flagged 4 for end of stream.
     */
    public static byte[] toOggOpus(ArrayList<byte[]> packets, int[] samples) {
        if (packets == null || packets.isEmpty()) {
            throw new IllegalArgumentException("OPUS_PACKETS_REQUIRED");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int serial = ThreadLocalRandom.current().nextInt();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.writeBytes("OpusHead".getBytes(StandardCharsets.ISO_8859_1));
        // OpusHead: version 1, one channel, pre-skip bytes 56 and 1 read little-endian as 312,
        // input rate 16000, two zero gain bytes, mapping family 0.
        head.write(1);
        head.write(1);
        head.write(56);
        head.write(1);
        VoiceText.writeIntLE(head, 16000);
        head.write(0);
        head.write(0);
        head.write(0);
        VoiceText.writePage(output, head.toByteArray(), 0L, serial, 0, 2);
        // Vendor string written after its length; the trailing zero is the user comment count.
        byte[] tags = "Miband OPlusBridge".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream comments = new ByteArrayOutputStream();
        comments.writeBytes("OpusTags".getBytes(StandardCharsets.ISO_8859_1));
        VoiceText.writeIntLE(comments, tags.length);
        comments.writeBytes(tags);
        VoiceText.writeIntLE(comments, 0);
        VoiceText.writePage(output, comments.toByteArray(), 0L, serial, 1, 0);
        long granulePosition = 0L;
        int sequence = 2;
        for (int index = 0; index < packets.size(); index++) {
            // Cumulative granule: samples {960, 960} give 960 then 1920. A missing entry adds 960
            // and a negative one adds 0.
            granulePosition += index < samples.length ? (long)Math.max(0, samples[index]) : 960L;
            int flag = index + 1 == packets.size() ? 4 : 0;
            VoiceText.writePage(output, packets.get(index), granulePosition, serial, sequence, flag);
            sequence++;
        }
        return output.toByteArray();
    }

    /**
     * The text goes in field 1 of a submessage placed in field 11, after 264 in field 1 and with
     * the tag in field 13.
     */
    public static byte[] tts(String text, int tag) {
        var content = VoiceText.stringMessage(text, 1);
        var message = new ByteArrayOutputStream();
        fieldVarint(message, 1, 264);
        fieldBytes(11, message, content);
        fieldVarint(message, 13, tag);
        return wrapper(List.of(message.toByteArray()));
    }

    /**
     * Each item becomes a field 1 entry, the list is nested as field 1, and that goes in field 16
     * after field 1 = 14 and field 2 = 0. An empty list still yields the full envelope.
     */
    public static byte[] wrapper(List<byte[]> items) {
        var content = new ByteArrayOutputStream();
        for (byte[] item : items) fieldBytes(1, content, item);
        var packet = new ByteArrayOutputStream();
        fieldBytes(1, packet, content.toByteArray());
        var wrapper = new ByteArrayOutputStream();
        fieldVarint(wrapper, 1, 14);
        fieldVarint(wrapper, 2, 0);
        fieldBytes(16, wrapper, packet.toByteArray());
        return wrapper.toByteArray();
    }

    /**
     * 16000 is written as 80 3E 00 00.
     */
    public static void writeIntLE(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write(v >>> 8 & 0xFF);
        out.write(v >>> 16 & 0xFF);
        out.write(v >>> 24 & 0xFF);
    }

    /**
     * Each page carries exactly one packet, so packets must be 1 to 255 bytes; a 255-byte packet
     * needs a second, zero lacing byte to end it, so the page is a 27-byte header, one or two
     * lacing bytes and the packet.
     */
    public static void writePage(ByteArrayOutputStream out, byte[] pkt, long granule, int serial, int seq, int flag) {
        if (pkt.length == 0 || pkt.length > 255) {
            throw new IllegalArgumentException("OPUS_PAGE_PACKET_SIZE");
        }
        // A packet of 1 to 254 bytes needs one lacing byte and a 255-byte one needs two, and
        // page[28] stays zero as the terminator.
        int segs = pkt.length / 255 + 1;
        byte[] page = new byte[27 + segs + pkt.length];
        page[0] = 79;
        page[1] = 103;
        page[2] = 103;
        page[3] = 83;
        page[4] = 0;
        page[5] = (byte)flag;
        // 64-bit little-endian granule at bytes 6 to 13, then the serial at 14, sequence at 18,
        // checksum at 22 and segment count at 26.
        for (int i = 0; i < 8; ++i) {
            page[6 + i] = (byte)(granule >>> i * 8);
        }
        VoiceText.putIntLE(14, page, serial);
        VoiceText.putIntLE(18, page, seq);
        page[26] = (byte)segs;
        page[27] = (byte)pkt.length;
        System.arraycopy(pkt, 0, page, 27 + segs, pkt.length);
        // Ogg page CRC-32, polynomial 0x04C11DB7, computed with the checksum field zeroed.
        int crc = 0;
        // Fed most significant bit first from an initial 0 with no final XOR.
        for (byte value : page) {
            crc ^= (value & 0xFF) << 24;
            for (int j = 0; j < 8; ++j) {
                crc = (crc & Integer.MIN_VALUE) != 0 ? crc << 1 ^ 79764919 : crc << 1;
            }
        }
        VoiceText.putIntLE(22, page, crc);
        out.writeBytes(page);
    }

    /**
     * Writes the value as unsigned 32-bit, seven bits per byte, lowest group first, with the high
     * bit set on all but the last byte. 300 becomes AC 02 and -1 becomes FF FF FF FF 0F.
     */
    public static void writeVarint(ByteArrayOutputStream out, int field) {
        long value = (long) field & 0xFFFFFFFFL;
        while ((value & 0xFFFFFFFFFFFFFF80L) != 0L) {
            out.write((int) ((value & 0x7FL) | 0x80L));
            value >>>= 7;
        }
        out.write((int)value);
    }

    /**
     * save, prune and clear synchronize on this, so listing, writing and deleting in the sample
     * directory never overlap across threads.
     */
    public static final Object LOCK = new Object();

    /**
     * Chinese phrases about weather, temperature, rain, snow, clothing, air quality, wind and UV.
     * They contain no Latin letters, so lowercasing in asks leaves them unchanged.
     */
    public static final String[] KEYWORDS = {
        "天气", "气温", "温度", "几度", "多少度", "下雨", "降雨", "雨伞",
        "带伞", "下雪", "雪天", "冷不冷", "冷吗", "热不热", "热吗",
        "穿什么", "空气质量", "空气怎么样", "雾霾", "风力", "风大", "紫外线"
    };

    /**
     * Samples per SILK frame of 10, 20, 40 and 60 ms at 48 kHz, indexed by the low two config
     * bits.
     */
    public static final int[] SILK_FRAME_SAMPLES = { 480, 960, 1920, 2880 };
}
