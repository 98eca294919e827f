/*
 * Static helpers that write and read whole files as text, always in UTF-8 rather than the platform
 * default charset.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract /* synthetic */ class Utf8Files {
    /**
     * An empty options array creates or truncates the file before writing.
     */
    public static /* synthetic */ void m(Path path, String str, OpenOption[] openOptionArr) throws IOException {
        Files.writeString(path, str, StandardCharsets.UTF_8, openOptionArr);
    }

    public static /* synthetic */ String m(Path path) throws IOException {
        return Files.readString(path, StandardCharsets.UTF_8);
    }
}
