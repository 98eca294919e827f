/*
 * Runs one best-effort interim transcription on the API worker for a snapshot of the current
 * turn's Opus packets. It encodes them as Ogg Opus and passes them to the client's transcribe
 * call. If the text is new, it stores it as the controller's last partial and sends a non-final
 * ASR message to the band. The controller fills the fields before queuing it and relies on it to
 * clear partialInFlight when it ends.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.util.ArrayList;
import java.util.Arrays;

public final class PartialTranscription implements Runnable {
    public VoiceAssistantController controller;
    public VoiceAssistantSettings$Values values;
    public ArrayList<byte[]> packets;
    public long partialGeneration;
    public String previous;
    public int session;

    @Override // java.lang.Runnable
    public final void run() {
        VoiceAssistantController controller = this.controller;
        VoiceAssistantSettings$Values values = this.values;
        ArrayList<byte[]> packets = this.packets;
        long partialGeneration = this.partialGeneration;
        String previous = this.previous;
        int session = this.session;
        byte[] ogg = null;
        try {
            synchronized (controller) {
                // Checked before the costly encode and request, so a turn that was finished,
                // aborted or replaced after queuing (its generation no longer matches) is skipped.
                if (controller.closed || partialGeneration != controller.generation || controller.finalizing) {
                    return;
                }
            }
            ogg = VoiceText.toOggOpus(packets, VoiceText.samplesPerPacket(packets));
            String text = controller.client.transcribe(values, ogg).trim();
            // Empty results, and text equal to the partial already sent for this turn, are not
            // sent again.
            if (!text.isEmpty() && !text.equals(previous)) {
                synchronized (controller) {
                    // Checked again because transcription can take long enough for the turn to end
                    // meanwhile; a late partial must not overwrite lastPartial or reach the band.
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
            // The packet list is this task's own clone, so zeroing it leaves the controller's
            // capture intact. partialInFlight is cleared on every exit, including the early
            // returns, so the controller can start the next partial.
            VoiceAssistantController.wipe(packets);
            if (ogg != null) {
                Arrays.fill(ogg, (byte) 0);
            }
            synchronized (controller) {
                controller.partialInFlight = false;
            }
        }
    }
}
