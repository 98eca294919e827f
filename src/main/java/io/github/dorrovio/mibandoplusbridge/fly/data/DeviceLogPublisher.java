/*
 * Copies a device log file into the shared Downloads collection through MediaStore and, when its
 * header shows a zip, tar or gzip stream, also unpacks it into the same folder. publish sniffs the
 * format, copies the raw file with copyToDownloads, then calls extract, which writes each entry
 * both as its own download and into a local zip that is then copied to Downloads too.
 * createDownload inserts every row as pending, and the row is made visible only after its bytes
 * are fully written; a failed write deletes the row. Extraction is bounded by a file count and a
 * total byte budget.
 */
package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public abstract class DeviceLogPublisher {

    /**
     * Names the per-run subfolder with second resolution, so two publishes in the same second
     * share one folder.
     */
    public static final DateTimeFormatter FOLDER_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    private static final int COPY_BUFFER_SIZE = 64 * 1024;

    /**
     * Total byte budget (512 MiB) shared by all entries of one extraction; extract throws once an
     * entry would run past it.
     */
    private static final long EXTRACT_LIMIT_BYTES = 512L * 1024L * 1024L;

    /**
     * Checked only before the next entry is taken, so extraction stops quietly at this many files
     * rather than failing.
     */
    private static final int EXTRACT_LIMIT_FILES = 50_000;

    // Archive formats as detected from the file header.
    private static final int ZIP = 1;
    private static final int TAR = 2;
    private static final int TAR_GZ = 3;
    private static final int UNKNOWN = 4;

    /**
     * The browse fields are null and the counts zero when the archive format is unknown, nothing
     * was extracted, or extraction failed.
     */
    public static final class Result {
        public final File browseFile;
        public final Uri browseUri;
        public final Uri originalUri;
        public final String directory;
        public final String originalName;
        public final int extractedFiles;
        public final long extractedBytes;

        Result(File browseFile, Uri browseUri, Uri originalUri, String directory,
               String originalName, int extractedFiles, long extractedBytes) {
            this.browseFile = browseFile;
            this.browseUri = browseUri;
            this.originalUri = originalUri;
            this.directory = directory;
            this.originalName = originalName;
            this.extractedFiles = extractedFiles;
            this.extractedBytes = extractedBytes;
        }
    }

    public static final class ExtractCount {
        public final int files;
        public final long bytes;
        ExtractCount(int files, long bytes) { this.files = files; this.bytes = bytes; }
    }

    /**
     * Requires an existing, non-empty file. Failures while copying the raw file propagate, but
     * extraction errors are swallowed, so the caller still gets the original copy.
     */
    public static Result publish(Context context, File rawFile) throws IOException {
        if (!rawFile.isFile() || rawFile.length() <= 0) {
            throw new IOException("DEVICE_LOG_FILE_MISSING");
        }
        // Sniff the archive type from the magic bytes of the first block.
        byte[] header = new byte[512];
        // The file is non-empty, so this read returns at least one byte; the length checks below
        // guard against short files.
        int read;
        try (InputStream stream = new FileInputStream(rawFile)) {
            read = stream.read(header);
        }
        int format;
        // Any gzip stream is treated as a compressed tar; a plain tar is recognised only by the
        // "ustar" marker at offset 257.
        if (read >= 4 && header[0] == 'P' && header[1] == 'K' && (header[2] == 3 || header[2] == 5 || header[2] == 7)) format = ZIP;
        else if (read >= 2 && (header[0] & 0xff) == 0x1f && (header[1] & 0xff) == 0x8b) format = TAR_GZ;
        else if (read >= 262 && header[257] == 'u' && header[258] == 's' && header[259] == 't' && header[260] == 'a' && header[261] == 'r') format = TAR;
        else format = UNKNOWN;
        // Fallback name for a blank file name.
        String original = rawFile.getName().isBlank() ? "device-log.bin" : rawFile.getName();
        String lower = original.toLowerCase(Locale.ROOT);
        // A suffix is added only when one is missing, e.g. a zip named "log" is saved as
        // "log.zip"; a plain tar keeps its name unchanged.
        if (format == ZIP && !lower.endsWith(".zip")) original += ".zip";
        else if (format == TAR_GZ && !lower.endsWith(".gz") && !lower.endsWith(".tgz")) original += ".tar.gz";
        // Extracted entries go below this folder, with their archive subdirectories appended.
        String folder = "Download/Miband-OPlusBridge/device-logs/" + FOLDER_TIME.format(LocalDateTime.now()) + "/";
        String mime;
        switch (format) {
            case ZIP: mime = "application/zip"; break;
            case TAR: mime = "application/x-tar"; break;
            case TAR_GZ: mime = "application/gzip"; break;
            default: mime = "application/octet-stream"; break;
        }
        Uri originalUri = copyToDownloads(context, rawFile, folder, original, mime);
        File browseTemp = null;
        Uri browseUri = null;
        int extractedFiles = 0; long extractedBytes = 0;
        if (format != UNKNOWN) {
            try {
                // The browse zip is written next to the raw file and later copied to Downloads
                // under the name browseName builds.
                browseTemp = new File(rawFile.getParentFile(), browseName(rawFile.getName()));
                ExtractCount count = extract(context, rawFile, format, folder, browseTemp);
                // The browse copy is published only when at least one file was extracted;
                // otherwise the local temp file is removed.
                if (count.files > 0 && browseTemp.isFile() && browseTemp.length() > 0)
                    browseUri = copyToDownloads(context, browseTemp, folder, browseTemp.getName(), "application/zip");
                else { browseTemp.delete(); browseTemp = null; }
                extractedFiles = count.files; extractedBytes = count.bytes;
            } catch (Exception error) {
                // Rows that extract had already finished for earlier entries remain in Downloads;
                // only the local browse zip is discarded.
                if (browseTemp != null) browseTemp.delete(); browseTemp = null; browseUri = null;
            }
        }
        return new Result(browseTemp, browseUri, originalUri, folder, original, extractedFiles, extractedBytes);
    }

    /**
     * Streams a local file into a new pending download and returns its Uri once the row has been
     * made visible.
     */
    public static Uri copyToDownloads(Context context, File source, String folder, String name, String mime) throws IOException {
        Uri uri = createDownload(context, folder, name, mime);
        try {
            try (InputStream input = new FileInputStream(source); OutputStream output = context.getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) throw new IOException("DEVICE_LOG_STORAGE_FAILED");
                input.transferTo(output);
            }
        } catch (Exception error) { context.getContentResolver().delete(uri, null, null); throw error instanceof IOException ? (IOException) error : new IOException("DEVICE_LOG_STORAGE_FAILED", error); }
        ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.IS_PENDING, 0); context.getContentResolver().update(uri, values, null, null); return uri;
    }

    public static Uri createDownload(Context context, String folder, String name, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, mime);
        values.put(MediaStore.Downloads.RELATIVE_PATH, folder);
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        // A null insert raises IllegalStateException, not IOException, so callers that catch only
        // IOException will not catch it.
        Uri uri = context.getContentResolver().insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) throw new IllegalStateException("DEVICE_LOG_STORAGE_FAILED");
        return uri;
    }

    /**
     * Each accepted entry becomes one download under folder and one entry in browseFile, written
     * from the same buffer in a single pass over the archive stream.
     */
    public static ExtractCount extract(Context context, File rawFile, int format, String folder, File browseFile) throws IOException {
        try (BufferedInputStream raw = new BufferedInputStream(new FileInputStream(rawFile), COPY_BUFFER_SIZE);
             ArchiveInputStream input = archive(raw, format);
             ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(browseFile), COPY_BUFFER_SIZE))) {
            int files = 0; long bytes = 0; HashSet<String> names = new HashSet<>(); ArchiveEntry entry;
            while ((entry = input.getNextEntry()) != null && files < EXTRACT_LIMIT_FILES && bytes < EXTRACT_LIMIT_BYTES) {
                // Directories and tar symlinks are skipped and do not count toward the limits.
                if (entry.isDirectory() || (entry instanceof TarArchiveEntry && ((TarArchiveEntry) entry).getLinkFlag() == TarArchiveEntry.LF_SYMLINK)) continue;
                // Entries whose names fail safeEntryName are skipped.
                String entryName = safeEntryName(entry.getName()); if (entryName == null) continue;
                Path relative = Paths.get(entryName);
                // For "logs/app/main.txt" this gives parent "logs/app/" and fileName "main.txt",
                // so the download mirrors the archive tree.
                String parent = relative.getParent() == null ? "" : relative.getParent().toString().replace('\\', '/') + "/";
                String fileName = relative.getFileName().toString();
                // Duplicate names are renamed only inside the browse zip; the download keeps the
                // plain fileName.
                String archivedName = uniqueEntry(entryName, names);
                int dot = fileName.lastIndexOf('.');
                String mime = null;
                // The MIME type comes from the last extension, lowercased; names without a usable
                // extension fall back to octet-stream.
                if (dot >= 0 && dot + 1 < fileName.length()) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
                if (mime == null) mime = "application/octet-stream";
                Uri output = createDownload(context, folder + parent, fileName, mime);
                try {
                    try (OutputStream stream = context.getContentResolver().openOutputStream(output, "w")) {
                        // budget is what remains of the shared limit, and each read is capped to
                        // it.
                        if (stream == null) throw new IOException("DEVICE_LOG_STORAGE_FAILED"); zip.putNextEntry(new ZipEntry(archivedName)); byte[] buffer = new byte[COPY_BUFFER_SIZE]; long budget = EXTRACT_LIMIT_BYTES - bytes; long copied = 0; int read;
                        while (budget > 0 && (read = input.read(buffer, 0, (int) Math.min(buffer.length, budget))) >= 0) { stream.write(buffer, 0, read); zip.write(buffer, 0, read); copied += read; budget -= read; }
                        // When the budget is used up exactly, one more byte is read to tell
                        // whether the entry had more data. Example: 100 bytes left and a 150-byte
                        // entry gives 100 bytes copied, the probe returns a byte, and this throws.
                        if (budget == 0 && input.read() >= 0) throw new IOException("DEVICE_LOG_EXTRACT_LIMIT_REACHED");
                        // Counts are updated only after an entry is fully written.
                        zip.closeEntry(); bytes += copied; files++;
                    }
                } catch (Exception error) { context.getContentResolver().delete(output, null, null); throw error; }
                ContentValues done = new ContentValues(); done.put(MediaStore.Downloads.IS_PENDING, 0); context.getContentResolver().update(output, done, null, null);
            }
            return new ExtractCount(files, bytes);
        }
    }

    public static ArchiveInputStream archive(BufferedInputStream input, int format) throws IOException {
        // The gzip reader is built to decompress concatenated members as one stream.
        switch (format) { case ZIP: return new ZipArchiveInputStream(input); case TAR: return new TarArchiveInputStream(input); case TAR_GZ: return new TarArchiveInputStream(new GzipCompressorInputStream(input, true)); default: throw new IOException("DEVICE_LOG_ARCHIVE_UNKNOWN"); }
    }

    /**
     * Converts backslashes to slashes, drops control characters and strips leading slashes; any
     * ".." segment rejects the name. For example, "/a/./b.txt" becomes "a/b.txt", while "a/../b"
     * and "." both give null.
     */
    public static String safeEntryName(String rawName) {
        if (rawName == null || rawName.isBlank()) return null;
        String name = rawName.replace('\\', '/').replaceAll("[\\p{Cntrl}]", "").replaceFirst("^/+", "");
        for (String segment : name.split("/")) if ("..".equals(segment)) return null;
        Path path = Paths.get(name).normalize();
        if (path.isAbsolute() || path.startsWith("..")) return null;
        String normalized = path.toString().replace('\\', '/');
        return normalized.isBlank() || ".".equals(normalized) ? null : normalized;
    }

    /**
     * Returns the name unchanged the first time it is seen; after that it counts up from 2 before
     * the extension, e.g. "logs/app.txt" becomes "logs/app-2.txt", then "logs/app-3.txt". Only a
     * dot after the last slash counts, so "dir.d/file" becomes "dir.d/file-2".
     */
    public static String uniqueEntry(String entry, HashSet<String> used) {
        if (used.add(entry)) return entry;
        int slash = entry.lastIndexOf('/'); int dot = entry.lastIndexOf('.'); String parent = slash >= 0 ? entry.substring(0, slash + 1) : ""; String name = slash >= 0 ? entry.substring(slash + 1) : entry; int stem = dot > slash ? dot - slash - 1 : name.length(); String base = name.substring(0, stem); String extension = name.substring(stem);
        for (int index = 2; ; index++) { String candidate = parent + base + "-" + index + extension; if (used.add(candidate)) return candidate; }
    }

    /**
     * The suffix check ignores case but keeps the original case of the stem: "Dump.TAR.GZ" gives
     * "Dump-browse.zip", and "x.log" gives "x.log-browse.zip".
     */
    public static String browseName(String name) {
        String lower = name.toLowerCase(Locale.ROOT); int length = lower.endsWith(".tar.gz") ? 7 : lower.endsWith(".tgz") ? 4 : lower.endsWith(".gz") ? 3 : lower.endsWith(".tar") ? 4 : 0; String stem = length > 0 ? name.substring(0, name.length() - length) : name; return stem + "-browse.zip";
    }
}
