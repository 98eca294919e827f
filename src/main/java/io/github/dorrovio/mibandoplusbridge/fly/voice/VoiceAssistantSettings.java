package io.github.dorrovio.mibandoplusbridge.fly.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.spec.GCMParameterSpec;

public abstract class VoiceAssistantSettings {
    public static String defaultAsrUrl(VoiceAssistantPreset preset, String base) {
        String path = preset.transcriptionPath;
        return path.isBlank() ? "" : normalizeBaseUrl(base) + "/" + path;
    }

    private static final String TRANSPORT_LOG_TAG = "OplusBandBridge";
    private static final String TRANSPORT_KEY_ALIAS = "miband_oplus_voice_api_key_v1";

    public static javax.crypto.SecretKey key()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(TRANSPORT_KEY_ALIAS)) {
            return (javax.crypto.SecretKey) keyStore.getKey(TRANSPORT_KEY_ALIAS, null);
        }
        javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                TRANSPORT_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    public static String decrypt(String ciphertext) {
        if (ciphertext == null || ciphertext.isBlank()) {
            return "";
        }
        try {
            org.json.JSONObject envelope = new org.json.JSONObject(ciphertext);
            byte[] iv = Base64.decode(
                    envelope.getString("iv"),
                    Base64.NO_WRAP);
            byte[] data = Base64.decode(envelope.getString("data"), Base64.NO_WRAP);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            Log.w(TRANSPORT_LOG_TAG, "VOICE_KEY_DECRYPT_FAILED");
            return "\u0000VOICE_KEY_UNREADABLE";
        }
    }

    public static String encrypt(String plaintext) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            if (iv == null || iv.length != 12) {
                iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            }
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            org.json.JSONObject envelope = new org.json.JSONObject();
            envelope.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            envelope.put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP));
            return envelope.toString();
        } catch (Exception ignored) {
            Log.w(TRANSPORT_LOG_TAG, "VOICE_KEY_ENCRYPT_FAILED");
            return "";
        }
    }

    public static final java.util.concurrent.atomic.AtomicBoolean unreadableLogged
            = new java.util.concurrent.atomic.AtomicBoolean();
    public static final java.util.concurrent.atomic.AtomicBoolean asrFallbackLogged
            = new java.util.concurrent.atomic.AtomicBoolean();

    /** Guesses the provider preset from the host of the configured base URL. */
    private static VoiceAssistantPreset presetFromBaseUrl(String baseUrl) {
        try {
            String host = URI.create(baseUrl == null ? "" : baseUrl.trim()).getHost();
            if (host != null) {
                if (host.equalsIgnoreCase("api.deepseek.com")) {
                    return VoiceAssistantPreset.DEEPSEEK;
                }
                if (host.equalsIgnoreCase("api.moonshot.cn") || host.equalsIgnoreCase("api.moonshot.ai")) {
                    return VoiceAssistantPreset.KIMI;
                }
                if (host.equalsIgnoreCase("dashscope.aliyuncs.com")
                        || host.equalsIgnoreCase("dashscope-intl.aliyuncs.com")) {
                    return VoiceAssistantPreset.QWEN;
                }
                if (host.equalsIgnoreCase("openrouter.ai")) {
                    return VoiceAssistantPreset.OPENROUTER;
                }
            }
        } catch (IllegalArgumentException ignored) {
        }
        return VoiceAssistantPreset.OPENAI;
    }

    public static VoiceAssistantSettings$Values load(Context context) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = (applicationContext == null ? context : applicationContext)
                .getSharedPreferences("voice-assistant", Context.MODE_PRIVATE);
        String baseUrl = prefs.getString("baseUrl", "https://api.openai.com/v1");
        String presetId = prefs.getString("preset", "");
        VoiceAssistantPreset preset;
        if (presetId != null && !presetId.isBlank()) {
            preset = VoiceAssistantPreset.fromId(presetId);
        } else {
            preset = presetFromBaseUrl(baseUrl);
        }
        String chatModel = preset.chatModel;
        String chatCiphertext = prefs.getString("apiKeyCiphertext", "");
        String chatPlain = decrypt(chatCiphertext);
        String asrPlain = decrypt(prefs.getString("asrApiKeyCiphertext", ""));

        VoiceAssistantSettings$KeyState keyState;
        if (chatCiphertext == null || chatCiphertext.isBlank()) {
            keyState = VoiceAssistantSettings$KeyState.ABSENT;
        } else if ("\u0000VOICE_KEY_UNREADABLE".equals(chatPlain)) {
            keyState = VoiceAssistantSettings$KeyState.UNREADABLE;
        } else {
            keyState = VoiceAssistantSettings$KeyState.OK;
        }
        String chatKey = keyState == VoiceAssistantSettings$KeyState.UNREADABLE ? "" : chatPlain;

        // Without a usable ASR key, the chat key is used for transcription as well.
        boolean asrUnreadable = "\u0000VOICE_KEY_UNREADABLE".equals(asrPlain);
        String asrKey = asrUnreadable ? "" : asrPlain;
        boolean usedChatKey;
        if (asrKey.isBlank()) {
            usedChatKey = !chatKey.isBlank();
            asrKey = chatKey;
        } else {
            usedChatKey = false;
        }
        if (asrUnreadable && asrKey.isBlank()) {
            keyState = VoiceAssistantSettings$KeyState.UNREADABLE;
        }
        boolean asrFallback = asrUnreadable && usedChatKey;
        new VoiceAssistantSettings$ResolvedKeys(chatKey, asrKey, keyState, asrFallback);

        if (keyState == VoiceAssistantSettings$KeyState.UNREADABLE
                && ("\u0000VOICE_KEY_UNREADABLE".equals(chatPlain) || "\u0000VOICE_KEY_UNREADABLE".equals(asrPlain))
                && unreadableLogged.compareAndSet(false, true)) {
            MacIds.line(context, "VOICE_KEY_UNREADABLE");
        }
        if (asrFallback && asrFallbackLogged.compareAndSet(false, true)) {
            MacIds.line(context, "VOICE_ASR_KEY_FALLBACK");
        }

        String storedAsrUrl = prefs.getString("asrUrl", "");
        String asrUrl = storedAsrUrl.isBlank() ? defaultAsrUrl(preset, baseUrl) : storedAsrUrl;
        String storedTranscriptionModel = prefs.getString("transcriptionModel", "");
        String transcriptionModel = storedTranscriptionModel != null && !storedTranscriptionModel.isBlank()
                ? storedTranscriptionModel.trim()
                : preset.transcriptionModel;
        return new VoiceAssistantSettings$Values(
                preset,
                prefs.getBoolean("enabled", false),
                baseUrl,
                transcriptionModel,
                prefs.getString("chatModel", chatModel.isBlank() ? "gpt-4.1-mini" : chatModel),
                prefs.getString("systemPrompt",
                        "你是运行在小米手环上的语音助手。请用简洁、自然的中文回答，优先控制在 120 字以内。"),
                chatKey,
                prefs.getBoolean("captureRaw", false),
                asrUrl,
                asrKey,
                keyState);
    }

    public static String mask(String key) {
        if (key.isBlank()) {
            return "";
        }
        StringBuilder result = new StringBuilder("已保存 ••••");
        if (key.length() > 4) {
            result.append(key.substring(key.length() - 4));
        }
        return result.toString();
    }

    public static String normalizeBaseUrl(String url) {
        String result = url == null ? "" : url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Accepts only https URLs with a host and without user info. */
    public static boolean validHttpsUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = URI.create(url);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && !uri.getHost().isBlank()
                    && uri.getUserInfo() == null) {
                return true;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return false;
    }
}
