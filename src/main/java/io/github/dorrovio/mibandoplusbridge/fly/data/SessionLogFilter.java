/*
 * Filters a directory listing by file name alone: kind 0 keeps voice-*.raw entries, and any other
 * kind rejects every file, so a listing with it comes back empty.
 */
package io.github.dorrovio.mibandoplusbridge.fly.data;

import java.io.File;
import java.io.FileFilter;

/** Kind 0: the raw voice samples that VoiceText.save names voice-*.raw. */
public final class SessionLogFilter implements FileFilter {
    private final byte kind;

    public SessionLogFilter(byte kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        return kind == 0 && name.startsWith("voice-") && name.endsWith(".raw");
    }
}
