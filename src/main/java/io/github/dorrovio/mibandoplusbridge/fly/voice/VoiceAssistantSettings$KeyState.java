/*
 * How load rates the chat key: none saved, decrypted, or decryption failed.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

public enum VoiceAssistantSettings$KeyState {
    ABSENT,
    OK,
    UNREADABLE
}
