/*
 * Cuts a byte stream arriving in arbitrary chunks into 80-byte packets. accept joins each chunk to
 * the bytes left in pending by earlier calls, passes every complete packet through addIfPlausible,
 * and buffers the tail. Callers must set pending to at least 80 bytes, and set invalidSink, before
 * use. logInvalidTotal reports and resets the rejection count.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Splits an incoming byte stream into fixed-size Opus packets, dropping implausible ones. */
public final class VoiceOpusFrames$FixedPacketSplitter {
    private static final int PACKET_BYTES = 80;
    public long invalidPackets;
    public Consumer<String> invalidSink;
    public byte[] pending;
    public int pendingBytes;

    public final List<byte[]> accept(byte[] data) {
        if (data.length == 0) {
            return Collections.emptyList();
        }
        // Capacity is only a guess; e.g. 30 pending plus 100 new bytes gives 1.
        ArrayList<byte[]> packets = new ArrayList<>((pendingBytes + data.length) / PACKET_BYTES);
        int offset = 0;
        if (pendingBytes > 0) {
            // Complete the packet left over from the previous call first.
            offset = Math.min(PACKET_BYTES - pendingBytes, data.length);
            System.arraycopy(data, 0, pending, pendingBytes, offset);
            pendingBytes += offset;
            if (pendingBytes == PACKET_BYTES) {
                // The clone keeps the emitted packet intact when pending is cleared and refilled.
                addIfPlausible(packets, pending.clone());
                Arrays.fill(pending, (byte) 0);
                pendingBytes = 0;
            }
        }
        while (data.length - offset >= PACKET_BYTES) {
            addIfPlausible(packets, Arrays.copyOfRange(data, offset, offset + PACKET_BYTES));
            offset += PACKET_BYTES;
        }
        // If data could not complete the pending packet, offset equals data.length and
        // pendingBytes keeps its grown count; in the example, the last 50 bytes are buffered.
        if (offset < data.length) {
            pendingBytes = data.length - offset;
            System.arraycopy(data, offset, pending, 0, pendingBytes);
        }
        return packets;
    }

    public final void addIfPlausible(ArrayList<byte[]> packets, byte[] packet) {
        if (packet.length != 0) {
            // TOC code 3 packets carry a frame count in the second byte.
            if ((packet[0] & 3) != 3) {
                packets.add(packet);
                return;
            }
            if (packet.length >= 2) {
                // The low six bits give 0 to 63; e.g. 0x31 yields 49, so the packet is dropped.
                int frameCount = packet[1] & 0x3f;
                if (frameCount <= 48) {
                    packets.add(packet);
                    return;
                }
            }
        }
        invalidPackets++;
        // Log the first invalid packet and then every hundredth one.
        if (invalidPackets != 1L && invalidPackets % 100L != 0L) {
            return;
        }
        invalidSink.accept("VOICE_PACKET_INVALID bytes=" + packet.length + " toc="
                + String.format(Locale.ROOT, "%02x", packet[0] & 0xff));
    }

    public final void logInvalidTotal() {
        if (invalidPackets == 0L) {
            return;
        }
        // Resetting makes the next rejection log again as the first.
        invalidSink.accept("VOICE_PACKET_INVALID_TOTAL count=" + invalidPackets + " dropped=" + invalidPackets);
        invalidPackets = 0L;
    }
}
