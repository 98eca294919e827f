/*
 * Runs one of two deferred actions chosen by the classId given at construction, reading the public
 * target and number fields that the caller must set before the task runs. Case 0 treats target as
 * the BandLiveService and number as the sleep music generation captured at scheduling time, and
 * pauses music only if that generation is still current. Any other classId treats target as a
 * VoiceAssistantController and number as a voice session id, and sends that session's finish
 * message.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NativeMusic;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneMusic;
import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepMusic;
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceAssistantController;
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceText;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Runs one of two deferred tasks selected by {@code classId}. */
public final class BandLiveDeferredTask implements Runnable {
    private final byte classId;

    public BandLiveDeferredTask(byte classId) {
        this.classId = classId;
    }

    /**
     * Both fields are read only inside run, and their meaning depends on classId.
     */
    public Object target;
    public int number;

    @Override
    public void run() {
        switch (classId) {
            case 0: { // pauses music for sleep protection if the sleep music generation is still the scheduled one
                var service = (BandLiveService) target;
                int scheduled = number;
                if (service.sleepPauseOn) {
                    SleepMusic music = service.sleepMusic;
                    int generation;
                    // The generation is read under the music object's lock. If it moved on since
                    // scheduling, for example scheduled 3 but now 4, this pause is stale and
                    // nothing happens.
                    synchronized (music) {
                        generation = music.generation;
                    }
                    if (generation == scheduled) {
                        // PhoneMusic gets the first try, and NativeMusic gets the same request
                        // only when PhoneMusic returns false.
                        if (!PhoneMusic.handle(false, 1, 0)) {
                            NativeMusic.dispatch(service, 1, 0, false);
                        }
                    }
                }
                break;
            }
            default: { // sends the finish message for one voice assistant session
                var controller = (VoiceAssistantController) target;
                int session = number;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The message carries field 1 set to 4 and field 13 set to the session id, and is
                // wrapped as a one-element list before sending.
                VoiceText.fieldVarint(stream, 1, 4);
                VoiceText.fieldVarint(stream, 13, session);
                if (!controller.send(session, VoiceText.wrapper(List.of(stream.toByteArray())))) {
                    MacIds.line(controller.context, "VOICE_FINISH failed session=" + session);
                }
                break;
            }
        }
    }
}
