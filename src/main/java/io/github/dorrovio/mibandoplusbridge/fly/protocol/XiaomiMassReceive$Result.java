package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.io.File;

/** A received file: where it was saved, the name the band gave it and its size. */
public final class XiaomiMassReceive$Result {
  public final File file;
  public final String fileName;
  public final long bytes;

  public XiaomiMassReceive$Result(File file, String fileName, long bytes) {
    this.file = file;
    this.fileName = fileName;
    this.bytes = bytes;
  }
}
