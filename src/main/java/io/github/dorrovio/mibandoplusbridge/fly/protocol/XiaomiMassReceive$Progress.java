package io.github.dorrovio.mibandoplusbridge.fly.protocol;

/** Where a mass receive stands: the part last taken of all parts, file bytes written, file name. */
public final class XiaomiMassReceive$Progress {
  public final int currentPart;
  public final int totalParts;
  public final long bytes;
  public final String fileName;

  public XiaomiMassReceive$Progress(int currentPart, int totalParts, long bytes, String fileName) {
    this.currentPart = currentPart;
    this.totalParts = totalParts;
    this.bytes = bytes;
    this.fileName = fileName;
  }
}
