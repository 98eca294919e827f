package io.github.dorrovio.mibandoplusbridge.fly.voice;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Best-effort partial transcription of a packet snapshot. The list is wiped when done, so it must
 * be a copy of the kind clonePackets returns.
 */
public final class PartialTranscription implements Runnable {
    public VoiceAssistantController f$0;
    public VoiceAssistantSettings$Values f$1;
    public ArrayList<byte[]> f$2;
    public long f$3;
    public String f$4;
    public int f$5;

    @Override // java.lang.Runnable
    public final void run() {
        VoiceAssistantController controller = this.f$0;
        VoiceAssistantSettings$Values values = this.f$1;
        ArrayList<byte[]> packets = this.f$2;
        long partialGeneration = this.f$3;
        String previous = this.f$4;
        int session = this.f$5;
        byte[] ogg = null;
        try {
            synchronized (controller) {
                // Skipped once the turn is finalizing or stale. The check is repeated after the
                // slow transcribe call, before lastPartial is written.
                if (controller.closed || partialGeneration != controller.generation || controller.finalizing) {
                    return;
                }
            }
            ogg = VoiceText.toOggOpus(packets, VoiceText.samplesPerPacket(packets));
            String text = controller.client.transcribe(values, ogg).trim();
            // Empty or unchanged text is neither stored nor sent.
            if (!text.isEmpty() && !text.equals(previous)) {
                synchronized (controller) {
                    if (controller.closed || partialGeneration != controller.generation || controller.finalizing) {
                        return;
                    }
                    controller.lastPartial = text;
                }
                boolean send = controller.replySink.send(VoiceText.asr(session, text, false));
                MacIds.line(controller.context, "VOICE_PARTIAL chars=" + text.length() + " sent=" + send);
            }
        } catch (Exception unused) {
            // Partial transcripts are best effort.
        } finally {
            VoiceAssistantController.wipe(packets);
            if (ogg != null) {
                Arrays.fill(ogg, (byte) 0);
            }
            // Cleared on every exit so that another partial can start.
            synchronized (controller) {
                controller.partialInFlight = false;
            }
        }
    }
}
