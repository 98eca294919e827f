package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.zip.CRC32;

/**
 * Streams one received file into a temporary .part file in directory, then resolves completion
 * with the result or fails it. Once complete or completion is done, later failures are ignored.
 */
public final class XiaomiMassReceive implements AutoCloseable {
  public Consumer<XiaomiMassReceive$Progress> progress;
  public XiaomiMassReceive$Progress latestProgress;
  public File directory;
  public CompletableFuture<XiaomiMassReceive$Result> completion;
  public boolean complete;
  public String failureCode;

  public BufferedOutputStream output;

  public File part;
  public CRC32 crc;
  public long bytes;
  public long lastActivityNanos;
  public String fileName;

  public int currentPart;
  public int totalParts;
  public int skippedMidStream;
  public byte[] tail;
  public int tailLen;

  public final synchronized boolean hasStarted() {
    return output != null || complete;
  }

  @Override
  public final void close() {
    // Closing counts as cancellation. After success it does nothing, because fail() returns early.
    fail("MASS_RECEIVE_CANCELLED");
  }

  public final void startFile(int headerLength, byte[] payload) throws IOException {
    File mkdirs = directory;
    if (!mkdirs.isDirectory() && !mkdirs.mkdirs()) {
      throw new IOException("MASS_DIRECTORY_FAILED");
    }
    part = new File(mkdirs, ".incoming-" + System.nanoTime() + ".part");
    output = new BufferedOutputStream(new FileOutputStream(part), 65536);
    // The stream is already open when this throws, so fail() must still run to close it and delete
    // the part file.
    if (headerLength > payload.length) {
      throw new IOException("MASS_HEADER_INVALID");
    }
  }

  public final void finishFile() throws IOException {
    if (output == null) {
      return;
    }
    output.flush();
    output.close();
    output = null;
    File destination = new File(directory, fileName);
    // An existing name gets a counter suffix: "log.txt" becomes "log-2.txt", then "log-3.txt". A
    // name with no dot or only a leading dot gets the suffix at the end.
    if (destination.exists()) {
      int dot = fileName.lastIndexOf('.');
      String name = dot > 0 ? fileName.substring(0, dot) : fileName;
      String ext = dot > 0 ? fileName.substring(dot) : "";
      for (int i = 2; ; i++) {
        destination = new File(directory, name + "-" + i + ext);
        if (!destination.exists()) {
          break;
        }
      }
    }
    Files.move(
        part.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    part = null;
    complete = true;
    // bytes excludes the last four bytes held in the tail.
    completion.complete(new XiaomiMassReceive$Result(destination, fileName, bytes));
  }

  public final synchronized void fail(String code) {
    // The first failure code wins. Nothing runs after success.
    if (complete || completion.isDone()) {
      return;
    }
    failureCode = code == null || code.isBlank() ? "MASS_RECEIVE_FAILED" : code;
    try {
      if (output != null) {
        output.close();
      }
    } catch (IOException ignored) {
    }
    output = null;
    if (part != null) {
      //noinspection ResultOfMethodCallIgnored
      part.delete();
    }
    part = null;
    completion.completeExceptionally(new IllegalStateException(failureCode));
  }

  // Keeps the last four bytes (the trailing CRC) in the tail and writes everything before them.
  public final void appendWithTrailingCrcWindow(int offset, byte[] data, int length)
      throws IOException {
    if (length <= 0) {
      return;
    }
    // While the total is at most 4 bytes, nothing is written yet.
    if (tailLen + length <= 4) {
      System.arraycopy(data, offset, tail, tailLen, length);
      tailLen += length;
      return;
    }
    int flush = tailLen + length - 4;
    // Example: tailLen 2 and length 5 give flush 3. Both tail bytes and one data byte are written,
    // and the last 4 data bytes become the tail.
    if (flush >= tailLen) {
      if (tailLen > 0) {
        output.write(tail, 0, tailLen);
        crc.update(tail, 0, tailLen);
        bytes += tailLen;
      }
      int direct = flush - tailLen;
      if (direct > 0) {
        output.write(data, offset, direct);
        crc.update(data, offset, direct);
        bytes += direct;
      }
      // tail must hold at least 4 bytes.
      System.arraycopy(data, offset + direct, tail, 0, 4);
      tailLen = 4;
      return;
    }
    // Example: tailLen 3 and length 2 give flush 1. tail[0] is written, and tail becomes
    // tail[1..2] plus both data bytes.
    output.write(tail, 0, flush);
    crc.update(tail, 0, flush);
    bytes += flush;
    int keep = tailLen - flush;
    System.arraycopy(tail, flush, tail, 0, keep);
    System.arraycopy(data, offset, tail, keep, length);
    tailLen = keep + length;
  }

  /**
   * Takes one mass packet. A first part is {@code 00 flags parts(u16 LE) 01 00 nameLen name} and
   * five more bytes; later parts carry a 6-byte header. The stream's last four bytes are the file's
   * CRC32 (LE), checked after the last part. Returns false for a part that comes before any first
   * part.
   */
  public final synchronized boolean packet(byte[] payload) {
    if (complete || completion.isDone()) {
      return true;
    }
    lastActivityNanos = System.nanoTime();
    try {
      int header;
      if (output == null && isFirstPart(payload)) {
        int name = payload[6] & 0xff;
        header = 12 + name;
        totalParts = u16(2, payload);
        fileName = safeFileName(new String(payload, 7, name, StandardCharsets.UTF_8));
        startFile(header, payload);
      } else if (output == null) {
        skippedMidStream++;
        return false;
      } else if (payload.length < 6) {
        throw new IOException("MASS_HEADER_INVALID");
      } else {
        header = 6;
      }
      currentPart = u16(4, payload);
      appendWithTrailingCrcWindow(header, payload, payload.length - header);
      latestProgress = new XiaomiMassReceive$Progress(currentPart, totalParts, bytes, fileName);
      if (currentPart >= totalParts) {
        long sent = tailLen < 4 ? -1 : (u16(0, tail) | (long) u16(2, tail) << 16);
        if (sent == crc.getValue()) {
          finishFile();
        } else {
          fail("MASS_CRC_MISMATCH");
        }
      }
    } catch (IOException e) {
      fail(e.getMessage());
    }
    if (progress != null) {
      progress.accept(latestProgress);
    }
    return true;
  }

  public static boolean isFirstPart(byte[] payload) {
    // A first part needs version byte 0, a non-zero part count, part number 1, and a name length
    // at byte 6.
    if (payload == null || payload.length < 7 || payload[0] != 0) {
      return false;
    }
    int flags = payload[1] & 0xff;
    int parts = u16(2, payload);
    int part = u16(4, payload);
    if (parts <= 0 || part != 1) {
      return false;
    }
    int name = payload[6] & 0xff;
    // A zero name length is accepted only with flags 0x81 or 0x82. The packet must hold the name
    // plus 16 bytes when there is one part, or plus 12 otherwise.
    return (name > 0 || flags == 0x81 || flags == 0x82)
        && name <= 180 && (parts == 1 ? name + 16 : name + 12) <= payload.length;
  }

  public static String describePacket(byte[] payload) {
    if (payload == null) {
      return "bytes=0";
    }
    StringBuilder out = new StringBuilder().append("bytes=").append(payload.length);
    if (payload.length >= 6) {
      int version = payload[0] & 0xff;
      int flags = payload[1] & 0xff;
      int packetParts = u16(2, payload);
      int part = u16(4, payload);
      out.append(" ver=").append(version)
          .append(" flags=").append(flags)
          .append(" part=").append(part).append('/').append(packetParts);
      if (version == 0 && part == 1 && payload.length > 7) {
        int name = payload[6] & 0xff;
        if (name > 0 && name <= 180 && 7 + name <= payload.length) {
          out.append(" name=").append(
              safeFileName(new String(payload, 7, name, StandardCharsets.UTF_8)));
        }
      }
    }
    // Hex dump of up to 12 leading bytes, so bytes 0x00 0x81 print as "0081".
    int dump = Math.min(payload.length, 12);
    if (dump > 0) {
      out.append(" head=");
      for (int i = 0; i < dump; i++) {
        out.append(Character.forDigit(payload[i] >>> 4 & 0x0f, 16))
            .append(Character.forDigit(payload[i] & 0x0f, 16));
      }
    }
    return out.toString();
  }

  // Reduces a device-supplied path to a bare, printable file name.
  public static String safeFileName(String name) {
    // Backslashes count as separators, so "a\\b/c.log" yields "c.log". Control characters are then
    // removed.
    String normalized = name.replace('\\', '/');
    String base = normalized.substring(normalized.lastIndexOf('/') + 1)
        .replaceAll("[\\p{Cntrl}]", "").trim();
    if (!base.isBlank() && !".".equals(base) && !"..".equals(base)) {
      // The last 120 characters are kept so the extension survives.
      return base.length() > 120 ? base.substring(base.length() - 120) : base;
    }
    // Empty, "." and ".." fall back to a fixed name.
    return "device-log.bin";
  }

  public static int u16(int offset, byte[] data) {
    // Little-endian: bytes 0x34 0x12 give 0x1234, which is 4660.
    return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
  }
}
