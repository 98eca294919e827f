/*
 * Runnables the controller uses to mark or end a capture. The voice-activity detector is given a
 * speech-start and a speech-end instance, and the idle instance is scheduled on the controller's
 * worker. Each reads the controller's flags under its lock, then calls finishCapture or abort
 * after releasing it.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

/**
 * classId picks the task: 0 marks speech as seen, 1 is the idle timer, and any other value
 * finishes on speech end.
 */
public final class SpeechEndpointTask implements Runnable {
    public final byte classId;
    public VoiceAssistantController controller;

    public SpeechEndpointTask(byte classId) {
        this.classId = classId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0: {
                VoiceAssistantController controller = this.controller;
                synchronized (controller) {
                    if (!controller.closed) {
                        controller.speechSeen = true;
                    }
                }
                return;
            }
            case 1: {
                VoiceAssistantController controller = this.controller;
                // The idle timer reloads settings from storage instead of using the session
                // snapshot, and aborts the turn when they are incomplete.
                VoiceAssistantSettings$Values values = VoiceAssistantSettings.load(controller.context);
                synchronized (controller) {
                    if (controller.closed || !controller.sessionActive || controller.finalizing) {
                        return;
                    }
                }
                if (!values.complete()) {
                    controller.abort("settings-missing");
                    return;
                } else {
                    controller.finishCapture("silence", values);
                    return;
                }
            }
            default: {
                VoiceAssistantController controller = this.controller;
                VoiceAssistantSettings$Values values;
                synchronized (controller) {
                    // Speech end is ignored until the speech-start task has set speechSeen in this
                    // turn. Missing or incomplete session settings make it do nothing, unlike the
                    // idle case, which aborts.
                    if (controller.closed || !controller.sessionActive || controller.finalizing || !controller.speechSeen) {
                        return;
                    }
                    values = controller.sessionSettings;
                }
                if (values != null && values.complete()) {
                    controller.finishCapture("speech-end", values);
                    return;
                }
                return;
            }
        }
    }
}
