package io.github.dorrovio.mibandoplusbridge.fly.ui;

/** The colour a status chip takes: NEUTRAL grey, POSITIVE green. */
public enum BridgeScreen$Tone {
    NEUTRAL,
    POSITIVE
}
