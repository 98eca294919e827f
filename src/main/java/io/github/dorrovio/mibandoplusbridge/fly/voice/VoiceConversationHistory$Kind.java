/*
 * Plain enum of four constants, with no fields or behavior.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

public enum VoiceConversationHistory$Kind {
        MODEL,
        WATCH,
        WEATHER,
        LOCAL
    }
