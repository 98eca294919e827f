package openai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for an OpenAI-compatible API (the voice assistant's ASR and chat), served over HTTPS on
 * 127.0.0.1 with a self-signed certificate made by the JDK's keytool, accepting one key.
 * {@code .../audio/transcriptions} hears the tone code (ToneCode) in the posted Ogg Opus;
 * {@code .../chat/completions} answers from the messages: a weather snapshot gives its "现在："
 * line, the empty-snapshot note gives "no data", anything else echoes the user's text and its
 * length. A wrong key gets 401, a transcription without Ogg 400.
 */
public final class VoiceApiServer implements AutoCloseable {
    public final String key;
    public final HttpsServer server;
    public final SSLContext clientContext;
    public final AtomicInteger transcriptions = new AtomicInteger();
    public final AtomicInteger chats = new AtomicInteger();
    /** The messages of the last chat request. */
    public volatile JSONArray lastMessages;

    public VoiceApiServer(String key) throws Exception {
        this.key = key;
        File dir = Files.createTempDirectory("voice-api").toFile();
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "api", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "stand-in").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stand-in".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server and makes this process's HTTPS connections trust it. */
    public static VoiceApiServer startTrusted(String key) throws Exception {
        VoiceApiServer api = new VoiceApiServer(key);
        HttpsURLConnection.setDefaultSSLSocketFactory(api.clientContext.getSocketFactory());
        return api;
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, new JSONObject().put("error", "invalid key"));
            } else if (exchange.getRequestURI().getPath().endsWith("/audio/transcriptions")) {
                transcriptions.incrementAndGet();
                // Only the multipart file part is read: the model field, which the OpenAI
                // transcription endpoint requires, is ignored in this stub, and only Ogg gets
                // through, while the real endpoint also takes formats such as mp3, wav and webm.
                byte[] ogg = part(body, exchange.getRequestHeaders().getFirst("Content-Type"), "file");
                if (ogg == null || ogg.length < 4 || !new String(ogg, 0, 4, StandardCharsets.ISO_8859_1).equals("OggS")) {
                    reply(exchange, 400, new JSONObject().put("error", "no ogg"));
                } else {
                    // Where the real endpoint runs speech recognition, this stub only hears the
                    // ToneCode tones, so any other audio transcribes as "".
                    reply(exchange, 200, new JSONObject().put("text", ToneCode.hear(ToneCode.decode(oggPackets(ogg)))));
                }
            } else if (exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                chats.incrementAndGet();
                // The model field of the chat request is ignored here, though the OpenAI chat API
                // requires it.
                JSONArray messages = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("messages");
                lastMessages = messages;
                // The reply carries only choices with one assistant message, without the id, model
                // and usage fields of a real chat completion.
                reply(exchange, 200, new JSONObject().put("choices", new JSONArray().put(
                        new JSONObject().put("message", new JSONObject().put("role", "assistant")
                                .put("content", answer(messages))))));
            } else {
                reply(exchange, 404, new JSONObject().put("error", "no such path"));
            }
        } catch (Exception e) {
            reply(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        } finally {
            exchange.close();
        }
    }

    private static String answer(JSONArray messages) throws JSONException {
        String user = "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String content = message.getString("content");
            if (message.getString("role").equals("user")) {
                user = content;
            } else if (i > 0 && content.contains("本轮实时天气快照为空")) {
                return "暂无实时天气数据。";
            } else if (i > 0) {
                for (String line : content.split("\n")) {
                    if (line.startsWith("现在：")) {
                        return line;
                    }
                }
            }
        }
        return "你说的是“" + user + "”，共 " + user.codePointCount(0, user.length()) + " 个字。";
    }

    private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The content of the multipart part with that name, or null. */
    private static byte[] part(byte[] body, String type, String name) {
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        int header = text.indexOf("name=\"" + name + "\"");
        int start = header < 0 ? -1 : text.indexOf("\r\n\r\n", header);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start);
        return end < 0 ? null : text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The audio packets of an Ogg Opus stream (the head and tags packets skipped). */
    public static List<byte[]> oggPackets(byte[] ogg) {
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int at = 0;
        while (at + 27 <= ogg.length) {
            int segments = ogg[at + 26] & 0xff;
            int data = at + 27 + segments;
            for (int i = 0; i < segments; i++) {
                int lace = ogg[at + 27 + i] & 0xff;
                packet.write(ogg, data, lace);
                data += lace;
                if (lace < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            at = data;
        }
        return packets.subList(Math.min(2, packets.size()), packets.size());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
