/*
 * Immutable snapshot of one settings load whose fields feed OpenAiVoiceClient directly:
 * transcriptionModel, asrUrl and asrApiKey for transcription, and baseUrl, apiKey, chatModel and
 * systemPrompt for chat.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

/** The voice settings as VoiceAssistantSettings.load reads them, keys decrypted. */
public final class VoiceAssistantSettings$Values {
    public final VoiceAssistantPreset preset;
    public final boolean enabled;
    public final String baseUrl;
    public final String transcriptionModel;
    public final String chatModel;
    public final String systemPrompt;
    public final String apiKey;
    public final boolean captureRaw;
    public final String asrUrl;
    public final String asrApiKey;
    public final VoiceAssistantSettings$KeyState keyState;

    public VoiceAssistantSettings$Values(VoiceAssistantPreset preset, boolean enabled, String baseUrl,
                                         String transcriptionModel, String chatModel, String systemPrompt,
                                         String apiKey, boolean captureRaw, String asrUrl, String asrApiKey,
                                         VoiceAssistantSettings$KeyState keyState) {
        this.preset = preset;
        this.enabled = enabled;
        this.baseUrl = baseUrl;
        this.transcriptionModel = transcriptionModel;
        this.chatModel = chatModel;
        this.systemPrompt = systemPrompt;
        this.apiKey = apiKey;
        this.captureRaw = captureRaw;
        this.asrUrl = asrUrl;
        this.asrApiKey = asrApiKey;
        this.keyState = keyState;
    }

    /** Enabled, with readable keys, https URLs and a chat model: a turn can run. */
    public boolean complete() {
        // Short-circuits in order, so a disabled or undecryptable setting fails before any key or
        // URL is read. transcriptionModel, systemPrompt and captureRaw are not checked, so a
        // complete set can still carry a blank transcription model. Both URLs must pass
        // validHttpsUrl, since asrUrl is posted to as it stands while baseUrl gets
        // /chat/completions appended.
        return enabled && keyState == VoiceAssistantSettings$KeyState.OK
                && !apiKey.isBlank() && !asrApiKey.isBlank()
                && VoiceAssistantSettings.validHttpsUrl(baseUrl)
                && VoiceAssistantSettings.validHttpsUrl(asrUrl)
                && chatModel != null && !chatModel.isBlank();
    }
}
