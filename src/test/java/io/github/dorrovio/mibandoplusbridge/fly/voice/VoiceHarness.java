package io.github.dorrovio.mibandoplusbridge.fly.voice;

import android.content.Context;

import androidkeystore.AndroidKeyStoreProvider;
import openai.VoiceApiServer;

import java.security.Security;

/** Test and start harness: the stand-in key store, the stand-in API, the voice store pointed at it. */
public final class VoiceHarness {
    public static final String KEY = "sk-stand-in";
    private static VoiceApiServer api;

    private VoiceHarness() {
    }

    /** Registers the stand-in AndroidKeyStore provider (again, for this class loader). */
    public static void keyStore() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The stand-in API, started once and trusted by this process's HTTPS connections. */
    public static synchronized VoiceApiServer api() throws Exception {
        if (api == null) {
            api = VoiceApiServer.startTrusted(KEY);
        }
        return api;
    }

    /** Enables the assistant with the stand-in API's URL and key in the store `load` reads. */
    public static void pointAtApi(Context context) throws Exception {
        keyStore();
        context.getSharedPreferences("voice-assistant", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", true)
                .putString("preset", "openai")
                .putString("baseUrl", api().baseUrl())
                .putString("apiKeyCiphertext", VoiceAssistantSettings.encrypt(KEY))
                .commit();
    }
}
