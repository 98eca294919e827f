package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Health;

/**
 * Stand-in for the Xiaomi band's activity history (the history part of {@link StandInBand}): the
 * files it holds (built by {@link BandHistoryFiles}) are listed in its 8/1 replies until confirmed
 * (8/2 lists none), sent in chunks on the activity channel when the phone asks for one (8/3), and
 * forgotten once the phone confirms them (8/5).
 */
public final class BandHistory {
    /** Unconfirmed files by their id's hex. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** The ids (hex) the phone confirmed, in order. */
    public final List<String> confirmed = new CopyOnWriteArrayList<>();
    /** File bytes per activity-channel chunk. */
    public volatile int chunkSize = 256;

    /** Adds (or replaces) a file the band holds. */
    public synchronized void add(byte[] file) {
        files.put(HexFormat.of().formatHex(file, 0, 7), file);
    }

    /** The ids the band lists, back to back. */
    public synchronized byte[] ids() {
        byte[] ids = new byte[files.size() * 7];
        int at = 0;
        for (byte[] file : files.values()) {
            System.arraycopy(file, 0, ids, at, 7);
            at += 7;
        }
        return ids;
    }

    /** A file as activity-channel packets: u16 chunk count, u16 chunk index (from 1), the bytes. */
    public static List<byte[]> chunks(byte[] file, int size) {
        int count = Math.max(1, (file.length + size - 1) / size);
        List<byte[]> packets = new ArrayList<>();
        for (int index = 1; index <= count; index++) {
            byte[] part = Arrays.copyOfRange(file, (index - 1) * size, Math.min(file.length, index * size));
            packets.add(ByteBuffer.allocate(4 + part.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) count).putShort((short) index).put(part).array());
        }
        return packets;
    }

    /** Registers the band's answers to the phone's history commands. */
    public BandHistory serveOn(StandInBand band) {
        band.on(8, 1, (b, command) -> b.push(StandInBand.msg(1, 8, 2, 1, 10, StandInBand.msg(2, ids()))));
        band.on(8, 2, (b, command) -> b.push(StandInBand.msg(1, 8, 2, 2, 10, StandInBand.msg(2, new byte[0]))));
        band.on(8, 3, (b, command) -> {
            byte[] file;
            synchronized (this) {
                file = files.get(HexFormat.of().formatHex(command.getHealth().getActivityRequestFileIds().toByteArray()));
            }
            if (file != null) {
                for (byte[] packet : chunks(file, chunkSize)) {
                    b.sendActivity(packet);
                }
            }
        });
        band.on(8, 5, (b, command) -> {
            XiaomiProto$Health health = command.getHealth();
            String id = HexFormat.of().formatHex(health.getActivitySyncAckFileIds().toByteArray());
            confirmed.add(id);
            synchronized (this) {
                files.remove(id);
            }
        });
        return this;
    }
}
