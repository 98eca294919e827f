/*
 * Sends a recorded voice turn to an OpenAI-compatible service in two steps. transcribe wraps the
 * Ogg audio in a hand-built multipart body and posts it to asrUrl with asrApiKey. chat builds a
 * JSON message list and posts it to the normalized baseUrl plus /chat/completions with apiKey.
 * Both go through the static post, which opens, writes, reads and disconnects the connection and
 * returns the raw body; each caller then parses only the field it needs. The class holds no
 * fields.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Talks to an OpenAI-compatible API: audio transcription and chat completions. */
public final class OpenAiVoiceClient {
    /** One answered voice turn; kind is a VoiceConversationHistory$Kind name. */
    public static final class Answer {
        public final String transcript;
        public final String reply;
        public final String kind;

        public Answer(String transcript, String reply, String kind) {
            this.transcript = transcript;
            this.reply = reply;
            this.kind = kind;
        }
    }

    /** Multipart POST of the Ogg Opus audio to asrUrl; returns the response's text. */
    public String transcribe(VoiceAssistantSettings$Values values, byte[] ogg) throws IOException, JSONException {
        // The random UUID keeps the delimiter from matching bytes inside the audio; every part
        // opens with "--" plus this boundary, and the body closes with it plus "--".
        String boundary = "----voice" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The model field comes first, then the file part header; the empty line after
        // Content-Type separates the headers from the raw Ogg bytes written next.
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n"
                + values.transcriptionModel + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voice.ogg\"\r\n"
                + "Content-Type: audio/ogg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(ogg);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String response = post(values.asrUrl, values.asrApiKey,
                "multipart/form-data; boundary=" + boundary, body.toByteArray(), "VOICE_ASR_HTTP_");
        // A response without "text" yields an empty string, which callers treat as an empty
        // transcript; a body that is not JSON throws JSONException.
        return new JSONObject(response).optString("text", "");
    }

    /** Chat completion: the system prompt, the context as a second system message, the transcript. */
    public String chat(VoiceAssistantSettings$Values values, String transcript, String context)
            throws IOException, JSONException {
        JSONArray messages = new JSONArray();
        messages.put(new JSONObject().put("role", "system").put("content", values.systemPrompt));
        if (context != null && !context.isBlank()) {
            messages.put(new JSONObject().put("role", "system").put("content", context));
        }
        messages.put(new JSONObject().put("role", "user").put("content", transcript));
        JSONObject request = new JSONObject().put("model", values.chatModel).put("messages", messages);
        String response = post(VoiceAssistantSettings.normalizeBaseUrl(values.baseUrl) + "/chat/completions",
                values.apiKey, "application/json; charset=utf-8",
                request.toString().getBytes(StandardCharsets.UTF_8), "VOICE_CHAT_HTTP_");
        // Only the first choice is read; missing choices or message throws JSONException, while a
        // missing content gives an empty answer.
        return new JSONObject(response).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").optString("content", "");
    }

    /** Posts with a bearer key; a status outside 2xx throws the code prefix plus the status. */
    public static String post(String url, String key, String type, byte[] body, String failure) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take up to 15 s and each read up to 60 s before a SocketTimeoutException
        // ends the call.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + key);
        connection.setRequestProperty("Content-Type", type);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                // IllegalStateException is not an IOException. With prefix "VOICE_CHAT_HTTP_" and
                // status 503 the message is "VOICE_CHAT_HTTP_503", which VoiceTurnTask's
                // error-code pattern passes on unchanged.
                throw new IllegalStateException(failure + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
