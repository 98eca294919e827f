package io.github.dorrovio.mibandoplusbridge.fly.voice;

/** The voice assistant's OpenAI-compatible API client; the voice issue adds its calls. */
public final class OpenAiVoiceClient {
    /** One finished voice turn: what the band heard, the reply and its kind. */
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
}
