/*
 * Immutable result of key resolution: the chat key, the ASR key, the KeyState describing them and
 * the asrFallback flag, all set once by the constructor.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

/** The chat and ASR keys after the fallback rule of VoiceAssistantSettings.load. */
public final class VoiceAssistantSettings$ResolvedKeys {
    public final String chatKey;
    public final String asrKey;
    public final VoiceAssistantSettings$KeyState keyState;
    public final boolean asrFallback;

    public VoiceAssistantSettings$ResolvedKeys(String chatKey, String asrKey,
                                               VoiceAssistantSettings$KeyState keyState, boolean asrFallback) {
        this.chatKey = chatKey;
        this.asrKey = asrKey;
        this.keyState = keyState;
        this.asrFallback = asrFallback;
    }
}
