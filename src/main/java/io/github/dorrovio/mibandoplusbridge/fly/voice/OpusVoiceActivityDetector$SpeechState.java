package io.github.dorrovio.mibandoplusbridge.fly.voice;

/** The detector's speech state, guarded by its lock. */
public final class OpusVoiceActivityDetector$SpeechState {
    /** Voiced milliseconds. */
    public int mPosition;
    /** Silent milliseconds in a row. */
    public int mCoordinate;
    /** Speech has started. */
    public boolean mLayoutFromEnd;
    /** Speech has ended; the state stays frozen until reset. */
    public boolean mValid;
}
