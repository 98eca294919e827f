/*
 * Tests DeviceLogPublisher.publish on three inputs written under the cache directory's
 * device-logs/1: a zip with two entries, a tar with one normal entry and one entry that climbs to
 * the parent directory, and four raw bytes in no known format. Each call returns a Result. Its
 * extractedFiles, browseFile and browseUri show what was unpacked, and its originalUri still
 * serves the raw input.
 */
package io.github.dorrovio.mibandoplusbridge.fly.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceLogPublisherTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private File file(String name) {
        // mkdirs simply returns false when the directory already exists, so each call of file()
        // can reuse it.
        File dir = new File(app.getCacheDir(), "device-logs/1");
        dir.mkdirs();
        return new File(dir, name);
    }

    @Test
    public void zipAndTarAreUnpackedWithoutParentEntriesAndUnknownStaysRaw() throws Exception {
        File zip = file("log.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : List.of("a/app.txt", "b/c.log")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        DeviceLogPublisher.Result zipped = DeviceLogPublisher.publish(app, zip);
        assertEquals(2, zipped.extractedFiles);
        // Two zip entries in two folders give two extracted files and a browse URI.
        assertNotNull(zipped.browseUri);

        File tar = file("log.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            // "../escape.txt" would land outside the output folder, so only a/app.txt counts and
            // the browse archive has one entry.
            for (String name : List.of("a/app.txt", "../escape.txt")) {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                // A tar entry's size must be set before it is written; the body is the name's
                // ASCII bytes, so name.length() is also the byte count.
                entry.setSize(name.length());
                out.putArchiveEntry(entry);
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        DeviceLogPublisher.Result untarred = DeviceLogPublisher.publish(app, tar);
        assertEquals(1, untarred.extractedFiles);
        try (ZipFile browse = new ZipFile(untarred.browseFile)) {
            assertEquals(1, browse.size());
            assertNotNull(browse.getEntry("a/app.txt"));
        }

        // Bytes that are neither zip nor tar get no browse file and zero extracted files, but the
        // original stays readable through the content resolver with all 4 bytes.
        File raw = file("log.bin");
        Files.write(raw.toPath(), new byte[] {1, 2, 3, 4});
        DeviceLogPublisher.Result unknown = DeviceLogPublisher.publish(app, raw);
        assertNull(unknown.browseFile);
        assertEquals(0, unknown.extractedFiles);
        try (java.io.InputStream in = app.getContentResolver().openInputStream(unknown.originalUri)) {
            assertEquals(4, in.readAllBytes().length);
        }
    }
}
