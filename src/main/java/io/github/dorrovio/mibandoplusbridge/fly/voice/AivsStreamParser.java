package io.github.dorrovio.mibandoplusbridge.fly.voice;

import android.content.Context;

import com.google.protobuf.CodedInputStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AivsStreamParser {
    public static final Object LOCK = new Object();
    public File historyFile;

    public AivsStreamParser(Context context) {
        Context safeContext = context.getApplicationContext();
        if (safeContext == null) {
            safeContext = context;
        }
        historyFile = new File(safeContext.getNoBackupFilesDir(), "voice-conversations.json");
    }

    public static String clean(String value, int maxCodePoints) {
        if (value == null) {
            return "";
        }

        String cleaned = value.replace('\u0000', ' ').trim();
        if (cleaned.codePointCount(0, cleaned.length()) > maxCodePoints && maxCodePoints > 0) {
            cleaned = cleaned.substring(0, cleaned.offsetByCodePoints(0, maxCodePoints));
        }
        return maxCodePoints > 0 ? cleaned : "";
    }

    public void append(VoiceConversationHistory.Entry entry) {
        synchronized (LOCK) {
            ArrayList<VoiceConversationHistory.Entry> entries =
                    new ArrayList<>(read());
            entries.add(entry);
            entries.sort(Comparator.comparingLong(
                    (VoiceConversationHistory.Entry item) -> item.timeMs).reversed());
            if (entries.size() > 200) {
                entries = new ArrayList<>(entries.subList(0, 200));
            }
            write(entries);
        }
    }

    public List<VoiceConversationHistory.Entry> read() {
        if (!historyFile.isFile() || historyFile.length() == 0
                || historyFile.length() > 1024 * 1024) {
            return Collections.emptyList();
        }

        try {
            String text = Files.readString(
                    historyFile.toPath(), StandardCharsets.UTF_8);
            JSONArray array = new JSONObject(text).optJSONArray("entries");
            if (array == null) {
                return Collections.emptyList();
            }

            List<VoiceConversationHistory.Entry> entries = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                if (item == null) {
                    continue;
                }

                try {
                    long timeMs = item.getLong("timeMs");
                    String user = item.getString("user");
                    String reply = item.getString("reply");
                    String kindName = item.optString("kind", "MODEL");
                    // Unknown kinds fall back to MODEL.
                    VoiceConversationHistory$Kind kind = VoiceConversationHistory$Kind.MODEL;
                    if (kindName != null) {
                        try {
                            kind = VoiceConversationHistory$Kind.valueOf(
                                    kindName.toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException ignored) {
                            kind = VoiceConversationHistory$Kind.MODEL;
                        }
                    }
                    entries.add(new VoiceConversationHistory.Entry(timeMs, user, reply, kind));
                } catch (RuntimeException ignored) {
                    // Skip an item that fails with a runtime error and keep the other entries.
                }
            }

            entries.sort(Comparator.comparingLong(
                    (VoiceConversationHistory.Entry item) -> item.timeMs).reversed());
            if (entries.size() > 200) {
                entries = entries.subList(0, 200);
            }
            return List.copyOf(entries);
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    public boolean write(ArrayList<VoiceConversationHistory.Entry> entries) {
        JSONArray array = new JSONArray();
        for (VoiceConversationHistory.Entry entry : entries) {
            try {
                array.put(new JSONObject()
                        .put("timeMs", entry.timeMs)
                        .put("user", entry.user)
                        .put("reply", entry.reply)
                        .put("kind", entry.kind.name()));
            } catch (Exception ignored) {
                return false;
            }
        }

        try {
            JSONObject root = new JSONObject()
                    .put("version", 1)
                    .put("entries", array);

            File parent = historyFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }

            File temporary = new File(historyFile.getPath() + ".tmp");
            Files.writeString(
                    temporary.toPath(),
                    root.toString(),
                    StandardCharsets.UTF_8);
            try {
                Files.move(
                        temporary.toPath(),
                        historyFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(
                        temporary.toPath(),
                        historyFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception ignored) {
            new File(historyFile.getPath() + ".tmp").delete();
            return false;
        }
    }

    public AivsStreamParser() {
    }

    /** Why the last payload could not be read; null while payloads read. */
    public String malformed;

    /** One AIVS instruction of the band's up-link: 1 starts a turn, 5 carries audio, 3 ends it. */
    public static final class Instruction {
        public int type;
        public int session;
        public boolean ttsEnabled;
        public final List<byte[]> audio = new ArrayList<>();
    }

    /**
     * Reads the envelope VoiceText.wrapper writes (1 = 14, 2 = 0, 16 -> 1 -> repeated 1). Returns
     * null, with malformed set, when the payload is not one.
     */
    public List<Instruction> read(byte[] payload) {
        try {
            byte[] packet = bytesField(payload, 16);
            byte[] content = packet == null ? null : bytesField(packet, 1);
            if (content == null) {
                malformed = "no-instructions";
                return null;
            }
            List<Instruction> instructions = new ArrayList<>();
            CodedInputStream in = CodedInputStream.newInstance(content);
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (tag == (1 << 3 | 2)) {
                    instructions.add(instruction(in.readByteArray()));
                } else if (!in.skipField(tag)) {
                    break;
                }
            }
            malformed = null;
            return instructions;
        } catch (Exception error) {
            malformed = error.getClass().getSimpleName();
            return null;
        }
    }

    public static Instruction instruction(byte[] bytes) throws java.io.IOException {
        Instruction instruction = new Instruction();
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            switch (tag) {
                case 1 << 3 -> instruction.type = in.readInt32();
                case 13 << 3 -> instruction.session = in.readInt32();
                case 5 << 3 -> instruction.ttsEnabled = in.readInt32() == 1;
                case 4 << 3 | 2 -> instruction.audio.add(in.readByteArray());
                default -> in.skipField(tag);
            }
        }
        return instruction;
    }

    /** The first length-delimited field of that number, or null. */
    public static byte[] bytesField(byte[] message, int field) throws java.io.IOException {
        CodedInputStream in = CodedInputStream.newInstance(message);
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            if (tag == (field << 3 | 2)) {
                return in.readByteArray();
            }
            in.skipField(tag);
        }
        return null;
    }
}
