/*
 * Sends a chat with a wrong key to the VoiceHarness API server and expects chat to throw an
 * IllegalStateException whose message names the HTTP status.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class OpenAiVoiceClientTest {
    @Test
    public void aRefusedChatKeyThrowsItsCode() throws Exception {
        String base = VoiceHarness.api().baseUrl();
        // Only the chat key, sk-wrong, is bad; the other key is VoiceHarness.KEY, marked OK.
        VoiceAssistantSettings$Values values = new VoiceAssistantSettings$Values(VoiceAssistantPreset.OPENAI, true,
                base, "whisper-1", "gpt-4.1-mini", "prompt", "sk-wrong", false,
                base + "/audio/transcriptions", VoiceHarness.KEY, VoiceAssistantSettings$KeyState.OK);
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> new OpenAiVoiceClient().chat(values, "你好", ""));
        assertEquals("VOICE_CHAT_HTTP_401", refused.getMessage());
    }
}
