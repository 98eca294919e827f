/*
 * Only a container for Entry, an immutable record of one turn: its time in milliseconds, the
 * user's words, the reply and the kind of answer, such as MODEL, WEATHER, LOCAL or WATCH.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

/** One saved voice turn; AivsStreamParser stores the list. */
public abstract class VoiceConversationHistory {
    public static final class Entry {
        public final long timeMs;
        public final String user;
        public final String reply;
        public final VoiceConversationHistory$Kind kind;

        public Entry(long timeMs, String user, String reply, VoiceConversationHistory$Kind kind) {
            this.timeMs = timeMs;
            this.user = user;
            this.reply = reply;
            this.kind = kind;
        }
    }
}
