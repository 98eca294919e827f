/*
 * Passes one callback argument to the owning BandLiveService, chosen by a fixed kind code. Kind 0
 * runs on the calling thread, kinds 1 to 3 are posted to the service's main handler, and kind 4 is
 * queued on the coordinator. Every other kind sets the location foreground state. The owner field
 * must be assigned before accept runs, because it is used without a null check.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.voice.OpenAiVoiceClient;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * Handles one of the service's callbacks, selected by {@code kind}; UI work is posted to the main
 * handler and voice commands run on the coordinator.
 */
public final class BandLiveConsumer implements Consumer {
    public final byte kind;
    public BandLiveService owner;

    public BandLiveConsumer(byte kind) {
        this.kind = kind;
    }

    @Override public void accept(Object argument) {
        BandLiveService service = owner;
        switch (kind) {
            case 0 -> service.healthCollectionStatus((String) argument);
            case 1 -> {
                String text = (String) argument;
                service.main.post(() -> service.postUi(text));
            }
            case 2 -> {
                OpenAiVoiceClient.Answer answer = (OpenAiVoiceClient.Answer) argument;
                service.main.post(() -> service.voiceAnswer(answer));
            }
            case 3 -> {
                String text = (String) argument;
                service.main.post(() -> service.voiceFailure(text));
            }
            case 4 -> {
                List alarms = (List) argument;
                try {
                    // A rejected submission drops the alarm list silently, so no voice command
                    // runs and nothing is reported.
                    service.coordinator.execute(() -> service.executeVoiceCommand(alarms));
                } catch (RejectedExecutionException closed) {
                    // The coordinator no longer accepts work.
                }
            }
            // The argument is unboxed from a Boolean here, so a null or non-Boolean argument
            // throws.
            default -> service.setLocationForeground((boolean) argument);
        }
    }
}
