package io.github.dorrovio.mibandoplusbridge.fly.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantSettingsTest {
    @Test
    public void transcriptionFallsBackToTheChatKeyUnlessItsOwnKeyReads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        VoiceHarness.pointAtApi(app);
        SharedPreferences prefs = app.getSharedPreferences("voice-assistant", Context.MODE_PRIVATE);

        VoiceAssistantSettings$Values values = VoiceAssistantSettings.load(app);
        assertEquals(VoiceHarness.KEY, values.asrApiKey);
        assertEquals(VoiceHarness.api().baseUrl() + "/audio/transcriptions", values.asrUrl);
        assertTrue(values.complete());

        // an ASR key the key store cannot read: the chat key stands in, the state stays OK
        prefs.edit().putString("asrApiKeyCiphertext", "{\"iv\":\"AAAA\",\"data\":\"AAAA\"}").commit();
        values = VoiceAssistantSettings.load(app);
        assertEquals(VoiceHarness.KEY, values.asrApiKey);
        assertEquals(VoiceAssistantSettings$KeyState.OK, values.keyState);

        prefs.edit().putString("asrApiKeyCiphertext", VoiceAssistantSettings.encrypt("sk-asr")).commit();
        assertEquals("sk-asr", VoiceAssistantSettings.load(app).asrApiKey);
    }
}
